/*
 * Stand-in for the maker's com.syrizo.common library (not served by any registry): tells an ajax
 * request by its X-Requested-With header.
 */
package com.syrizo.common.utils;

import javax.servlet.http.HttpServletRequest;

public class WebCommonsUtils {

    public static boolean isAjaxRequest(HttpServletRequest request) {
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }
}
