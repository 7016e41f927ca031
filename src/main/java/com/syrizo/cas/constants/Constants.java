package com.syrizo.cas.constants;

/**
 * 常量接口
 *
 */
public interface Constants {

    /* ------------------ 项目编码模块 ------------------ */

    /** 项目编码 **/
    public final static String SYSTEM_ENCODING = "utf-8";


}
