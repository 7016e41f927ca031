/*
 * Stand-in for the maker's com.syrizo.common library (not served by any registry): writes a JSON
 * reply to the response.
 */
package com.syrizo.common.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class WebCommonUtil {

    public static void returnMessage(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        response.flushBuffer();
    }
}
