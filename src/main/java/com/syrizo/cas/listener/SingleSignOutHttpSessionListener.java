/*
 * Handles the end of an HTTP session by resolving Spring beans from the web application context on
 * each event. It unmaps the session from its CAS ticket and tells every
 * SessionInvalidMessageConsumer bean the principal name and session cookie. It then destroys the
 * auth session recorded for that ticket. A session that was never tied to a ticket is only logged.
 */
package com.syrizo.cas.listener;

import com.syrizo.cas.filter.logout.SessionInvalidMessageConsumer;
import com.syrizo.cas.session.AuthSessionManager;
import com.syrizo.cas.session.HttpSessionStorage;

import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletContext;
import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.collections4.MapUtils;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 监听session销毁事件
 */
@WebListener
public class SingleSignOutHttpSessionListener implements HttpSessionListener {

    private static final Logger log = LoggerFactory.getLogger(SingleSignOutHttpSessionListener.class);

    @Override
    public void sessionCreated(HttpSessionEvent event) {

    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        HttpSession session = event.getSession();
        log.info("监听到session销毁事件：{}", session.getId());

        ServletContext servletContext = session.getServletContext();
        // The required variant throws IllegalStateException when no root web application context
        // is registered on the servlet context, so this listener depends on Spring having started.
        WebApplicationContext applicationContext = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);

        HttpSessionStorage httpSessionStorage = applicationContext.getBean(HttpSessionStorage.class);
        AuthSessionManager authSessionManager = applicationContext.getBean(AuthSessionManager.class);
        Map<String, SessionInvalidMessageConsumer> sessionInvalidMessageConsumerMap =
            applicationContext.getBeansOfType(SessionInvalidMessageConsumer.class);

        // This drops the session's ticket mapping and returns the ticket. It returns null when the
        // session was never linked to one, and in that case there is no auth state to clean up.
        String ticket = httpSessionStorage.removeBySessionId(session.getId());
        if (ticket != null) {
            String sessionCookie = authSessionManager.getSessionCookieByTicket(ticket);
            log.info("会话cookie为：{}", sessionCookie);
            // Consumers are notified only when both the session cookie and its assertion are still
            // known. Otherwise the code goes straight to destroying the ticket's session.
            Optional.ofNullable(sessionCookie).ifPresent(sc -> {
                Assertion assertion = authSessionManager.getAssertionBySessionCookie(sessionCookie);
                Optional.ofNullable(assertion).ifPresent(a -> {
                    if (MapUtils.isNotEmpty(sessionInvalidMessageConsumerMap)) {
                        log.info("开始调用会话失效监听回调逻辑，员工账号:{}", assertion.getPrincipal().getName());
                        sessionInvalidMessageConsumerMap.forEach((k, v) -> {
                            // Each consumer gets its own try block, so one failing consumer is
                            // logged and does not stop the others or the final destroy call.
                            try {
                                v.onMessage(assertion.getPrincipal().getName(), sessionCookie);
                            } catch (Exception e) {
                                log.warn("调用会话失效监听" + k + "失败", e);
                            }
                        });
                    }
                });
            });
            // This runs for every known ticket, even when no cookie or assertion was found, and
            // always after the consumers have been called.
            authSessionManager.destroySessionByTicket(ticket);
        }
    }
}
