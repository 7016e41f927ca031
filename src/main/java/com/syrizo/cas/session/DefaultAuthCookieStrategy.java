package com.syrizo.cas.session;

/**
 * Root path, so the cookie goes with every request. HttpOnly and Secure are both true.
 */
public class DefaultAuthCookieStrategy implements CookieStrategy {
    @Override
    public String getPath() {
        return "/";
    }

    /*
     * value -1 to indicate that the browser should keep this cookie as long as the
     * browser is not closed.
     */
    @Override
    public int getExpirationTime() {
        return -1;
    }

    @Override
    public boolean isHttpOnly() {
        return true;
    }

    @Override
    public boolean isSecure() {
        return true;
    }
}
