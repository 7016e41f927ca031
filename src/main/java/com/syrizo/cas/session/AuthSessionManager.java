/*
 * Central login state, keyed both by CAS ticket and by session cookie. It holds the assertion
 * recorded for each pair, and a session can be destroyed through either key.
 */
package com.syrizo.cas.session;

import org.jasig.cas.client.validation.Assertion;

/**
 * 集中管理登录状态
 */
public interface AuthSessionManager {
    void recordSession(String ticket,String sessionCookie,Assertion assertion);

    Assertion getAssertionBySessionCookie(String sessionCookie);

    String getTicketBySessionCookie(String sessionCookie);

    void destroySessionByTicket(String ticket);

    void destroySessionBySessionCookie(String cookie);

    String getSessionCookieByTicket(String ticket);
}
