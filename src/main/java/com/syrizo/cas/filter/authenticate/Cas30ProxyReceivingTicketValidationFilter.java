/*
 * Extends the CAS client's ticket validation filter so that a successful validation also records
 * sessions of two kinds. First the container HttpSession is stored locally under the service
 * ticket, after entries for the same session id are removed. Then any auth session tied to the
 * client's existing session cookie is destroyed, a new cookie is created, and the ticket, cookie
 * and CAS assertion are recorded together. Both steps read the ticket from the request parameter
 * named by the protocol's artifact parameter.
 */
package com.syrizo.cas.filter.authenticate;

import com.syrizo.cas.session.AuthSessionManager;
import com.syrizo.cas.session.HttpSessionStorage;
import com.syrizo.cas.session.SessionCookieManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Cas30ProxyReceivingTicketValidationFilter extends org.jasig.cas.client.validation.Cas30ProxyReceivingTicketValidationFilter {

    private static final Logger log = LoggerFactory.getLogger(Cas30ProxyReceivingTicketValidationFilter.class);

    @Autowired
    private AuthSessionManager authSessionManager;
    @Autowired
    private SessionCookieManager sessionCookieManager;
    @Autowired
    private HttpSessionStorage localHttpSessionStorage;

    /**
     * Local recording runs before remote recording; an exception in the local step is caught and
     * logged, so the remote step still runs.
     */
    protected void onSuccessfulValidation(final HttpServletRequest request, final HttpServletResponse response, final Assertion assertion) {
        log.info("CAS服务器校验ST成功，开始添加自定制Session信息");

        recordLocalSession(request);
        recordRemoteSession(request, response, assertion);
    }


    private void recordLocalSession(HttpServletRequest request) {
        // Passing true creates a session when none exists, so the session has an id to key on
        // below.
        HttpSession session = request.getSession(true);
        String ticket = CommonUtils.safeGetParameter(request, getProtocol().getArtifactParameterName());
        try {
            // Entries for this session id are removed before the session is added under the new
            // ticket.
            localHttpSessionStorage.removeBySessionId(session.getId());
            localHttpSessionStorage.addSessionById(ticket, session);
        } catch (Exception e) {
            log.warn("添加本地会话时出现异常：ticket" + ticket, e);
        }
    }

    private void recordRemoteSession(final HttpServletRequest request, final HttpServletResponse response, final Assertion assertion) {
        String oldSessionCookie = sessionCookieManager.get(request);
        // With no existing cookie there is no old auth session to destroy.
        if (oldSessionCookie != null) {
            authSessionManager.destroySessionBySessionCookie(oldSessionCookie);
        }

        String sessionCookie = sessionCookieManager.create(request, response);
        String ticket = CommonUtils.safeGetParameter(request, getProtocol().getArtifactParameterName());
        // If create returns a blank cookie, nothing is recorded, though any old auth session was
        // already destroyed above.
        if (StringUtils.isNotBlank(sessionCookie)) {
            authSessionManager.recordSession(ticket, sessionCookie, assertion);
        }
    }
}
