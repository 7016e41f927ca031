/*
 * Creates, reads and deletes the session cookie using servlet requests and responses.
 */
package com.syrizo.cas.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * sessionCookie管理
 */
public interface SessionCookieManager {
    String create(HttpServletRequest request, HttpServletResponse response);

    String get(HttpServletRequest request);

    void delete(HttpServletRequest request, HttpServletResponse response);
}
