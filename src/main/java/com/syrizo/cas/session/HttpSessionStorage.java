/*
 * Links CAS tickets to HTTP sessions so the pair can be removed.
 */
package com.syrizo.cas.session;

import javax.servlet.http.HttpSession;

public interface HttpSessionStorage {
    void addSessionById(String mappingId, HttpSession session);

    String removeSessionByTicket(String ticket);

    String removeBySessionId(String sessionId);
}
