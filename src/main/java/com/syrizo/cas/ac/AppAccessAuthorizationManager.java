package com.syrizo.cas.ac;

/**
 * 应用访问授权接口
 *
 */
public interface AppAccessAuthorizationManager {

    /**
     * 当前登陆用户是否可以访问本应用系统
     * @return 可以，返回true，否则返回 false
     */
    boolean canVisitThisApp();
}
