/*
 * Stand-in for the maker's com.syrizo.common library (not served by any registry): builds
 * ApiResult replies, code 0 for success, the error code's own code otherwise.
 */
package com.syrizo.common.utils;

import com.syrizo.common.errorcode.CommonErrorCode;

public class ApiResultUtils {

    public static ApiResult buildApiResult(Object data) {
        return build(0, "success", data);
    }

    public static ApiResult buildApiResult(CommonErrorCode errorCode, String msg, Object data) {
        return build(errorCode.getCode(), msg, data);
    }

    public static ApiResult error(CommonErrorCode errorCode) {
        return error(errorCode, errorCode.getMsg());
    }

    public static ApiResult error(CommonErrorCode errorCode, String msg) {
        return build(errorCode.getCode(), msg, null);
    }

    private static ApiResult build(int code, String msg, Object data) {
        ApiResult result = new ApiResult();
        result.setCode(code);
        result.setMsg(msg);
        result.setData(data);
        return result;
    }
}
