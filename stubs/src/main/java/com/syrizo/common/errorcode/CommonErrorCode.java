/*
 * Stand-in for the maker's com.syrizo.common library (not served by any registry): the error codes
 * that the project's filters answer with.
 */
package com.syrizo.common.errorcode;

public enum CommonErrorCode {
    NO_LOGIN(401, "用户未登录"),
    TOKEN_ERROR(402, "身份认证失败"),
    SYSTEM_ERROR(500, "系统错误");

    private final int code;

    private final String msg;

    CommonErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
