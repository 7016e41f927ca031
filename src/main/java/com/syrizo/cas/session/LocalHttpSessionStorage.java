/*
 * Keeps ticket-to-session links in three concurrent maps held in this instance's memory: session
 * id to ticket, ticket to session id, and session id to session object. Adding a link writes all
 * three maps. Removing by session id clears both directions, invalidates the stored session and
 * returns the ticket. Removing by ticket first resolves the session id and then delegates, so both
 * paths end in the same cleanup. The maps live only in this instance, so links are not shared
 * across server nodes.
 */
package com.syrizo.cas.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalHttpSessionStorage implements HttpSessionStorage {
    private final static Logger log = LoggerFactory.getLogger(LocalHttpSessionStorage.class);

    private final Map<String, HttpSession> MANAGED_SESSIONS = new ConcurrentHashMap<>();

    private final Map<String, String> SESSION_ID_TO_TICKET = new ConcurrentHashMap<>();

    private final Map<String, String> TICKET_TO_SESSION_ID = new ConcurrentHashMap<>();

    @Override
    public void addSessionById(String mappingId, HttpSession session) {
        log.info("添加ticket[{}]和HttpSessionId[{}]的对应关系", mappingId, session.getId());
        String sessionId = session.getId();
        SESSION_ID_TO_TICKET.put(sessionId, mappingId);
        TICKET_TO_SESSION_ID.put(mappingId, sessionId);
        MANAGED_SESSIONS.put(sessionId, session);
    }

    @Override
    public String removeBySessionId(String sessionId) {
        log.info("开始销毁HttpSession[{}]", sessionId);
        String ticket = SESSION_ID_TO_TICKET.remove(sessionId);
        if (ticket != null) {
            // The reverse entry is removed as well, keeping the two lookup maps in step.
            TICKET_TO_SESSION_ID.remove(ticket);
            log.info("找到HttpSession[{}]与ticket[{}]的对应关系，已销毁", sessionId, ticket);
        } else {
            log.info("没找到HttpSession[{}]对应的ticket，忽略之", sessionId);
        }
        HttpSession session = MANAGED_SESSIONS.remove(sessionId);
        if (session != null) {
            // invalidate throws IllegalStateException when the session is already invalid. The
            // catch treats that case as already cleaned up.
            try {
                session.invalidate();
                session.setMaxInactiveInterval(1);
                log.info("删除session：{}，剩余生命时间：{}秒", session.getId(), session.getMaxInactiveInterval());
            } catch (IllegalStateException e) {
                log.info("session已被销毁：{}", session.getId());
            }
        }
        return ticket;
    }

    @Override
    public String removeSessionByTicket(String ticket) {
        // The reverse entry is removed first, and then removeBySessionId clears the rest. An
        // unknown ticket returns null and leaves every session alone.
        String sessionId = TICKET_TO_SESSION_ID.remove(ticket);
        if (sessionId != null) {
            removeBySessionId(sessionId);
        }
        return sessionId;
    }
}
