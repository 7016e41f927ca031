/*
 * Supplies the path, max age and HttpOnly and Secure flags for session cookies.
 */
package com.syrizo.cas.session;

public interface CookieStrategy {
    String getPath();

    int getExpirationTime();

    boolean isHttpOnly();

    boolean isSecure();
}
