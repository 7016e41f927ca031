/*
 * Handles single sign-out callbacks pushed by the CAS server. A GET, or a non-multipart POST, that
 * carries the logout parameter counts as a logout request. The ticket is read from the
 * SessionIndex element of its message, which may first need base64 decoding and inflating. That
 * ticket's sessions are removed from HttpSessionStorage and AuthSessionManager, and the ticket is
 * published on the "cas.logout.topic" channel so other servers drop theirs. init must run before
 * process, because the parameter reads depend on safeParameters.
 */
package com.syrizo.cas.filter.logout;

import com.syrizo.cas.session.AuthSessionManager;
import com.syrizo.cas.session.HttpSessionStorage;
import com.syrizo.cas.util.EnvProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.jasig.cas.client.Protocol;
import org.jasig.cas.client.configuration.ConfigurationKeys;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.XmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.DefaultMessage;
import org.springframework.stereotype.Component;

@Component
class SingleSignOutHandler {

    private static final Logger log = LoggerFactory.getLogger(SingleSignOutHandler.class);

    @Autowired
    private HttpSessionStorage httpSessionStorage;
    @Autowired
    private AuthSessionManager authSessionManager;
    @Autowired
    private MessageBroadcastManager messageBroadcastManager;

    /**
     * Defaults come from the CAS client library; the setters may replace them before init.
     */
    private String artifactParameterName = Protocol.CAS2.getArtifactParameterName();

    private String logoutParameterName = ConfigurationKeys.LOGOUT_PARAMETER_NAME.getDefaultValue();

    private String relayStateParameterName = ConfigurationKeys.RELAY_STATE_PARAMETER_NAME.getDefaultValue();

    private String casServerUrlPrefix = "";

    /**
     * When true, init adds the artifact parameter to safeParameters beside the logout parameter.
     */
    private boolean artifactParameterOverPost = false;

    private boolean eagerlyCreateSessions = true;

    /**
     * Parameter names passed to CommonUtils.safeGetParameter as allowed reads; null until init
     * runs.
     */
    private List<String> safeParameters;

    void setArtifactParameterOverPost(boolean artifactParameterOverPost) {
        this.artifactParameterOverPost = artifactParameterOverPost;
    }

    void setArtifactParameterName(String name) {
        this.artifactParameterName = name;
    }

    void setLogoutParameterName(String name) {
        this.logoutParameterName = name;
    }

    void setCasServerUrlPrefix(String casServerUrlPrefix) {
        this.casServerUrlPrefix = casServerUrlPrefix;
    }

    void setRelayStateParameterName(String name) {
        this.relayStateParameterName = name;
    }

    void setEagerlyCreateSessions(boolean eagerlyCreateSessions) {
        this.eagerlyCreateSessions = eagerlyCreateSessions;
    }

    /**
     * The synchronized null check makes the setup run once, so setter calls after init no longer
     * change safeParameters.
     */
    synchronized void init() {
        if (this.safeParameters == null) {
            // Each assertion throws when its value is null, failing init before safeParameters is
            // set.
            CommonUtils.assertNotNull(this.artifactParameterName, "artifactParameterName cannot be null.");
            CommonUtils.assertNotNull(this.logoutParameterName, "logoutParameterName cannot be null.");
            CommonUtils.assertNotNull(this.httpSessionStorage, "httpSessionStorage cannot be null.");
            CommonUtils.assertNotNull(this.relayStateParameterName, "relayStateParameterName cannot be null.");
            CommonUtils.assertNotNull(this.casServerUrlPrefix, "casServerUrlPrefix cannot be null.");
            // A blank prefix only logs a warning, and setup continues.
            if (CommonUtils.isBlank(this.casServerUrlPrefix)) {
                log.warn("Front Channel single sign out redirects are disabled when the 'casServerUrlPrefix' value is not set.");
            }

            if (this.artifactParameterOverPost) {
                this.safeParameters = Arrays.asList(this.logoutParameterName, this.artifactParameterName);
            } else {
                this.safeParameters = Collections.singletonList(this.logoutParameterName);
            }
        }

    }

    private boolean isTokenRequest(HttpServletRequest request) {
        return CommonUtils.isNotBlank(CommonUtils.safeGetParameter(request, this.artifactParameterName, this.safeParameters));
    }

    private boolean isLogoutRequest(HttpServletRequest request) {
        // Multipart POSTs never count as logout requests, even when they carry the logout
        // parameter.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            return !this.isMultipartRequest(request) && CommonUtils.isNotBlank(CommonUtils.safeGetParameter(request, this.logoutParameterName, this.safeParameters));
        } else if ("GET".equalsIgnoreCase(request.getMethod())) {
            return CommonUtils.isNotBlank(CommonUtils.safeGetParameter(request, this.logoutParameterName, this.safeParameters));
        } else {
            return false;
        }
    }

    /**
     * Returns false after handling a logout request, so the caller should stop there; returns true
     * for every other request.
     */
    boolean process(HttpServletRequest request, HttpServletResponse response) {
        if (this.isLogoutRequest(request)) {
            log.info("收到来自cas服务器推送的登出请求，请求方法：{}，请求路径：{}", request.getMethod(), request.getRequestURI());
            this.destroySession(request);
            return false;
        } else {
            log.trace("Ignoring URI for logout: {}", request.getRequestURI());
            return true;
        }
    }

    /**
     * Sizes the inflate buffer: 200 decoded bytes get a 2000-byte buffer, and inflate returns at
     * most that many bytes.
     */
    private static final int DECOMPRESSION_FACTOR = 10;

    private String uncompressLogoutMessage(String originalMessage) {
        byte[] binaryMessage = DatatypeConverter.parseBase64Binary(originalMessage);
        Inflater decompresser = null;

        try {
            decompresser = new Inflater();
            decompresser.setInput(binaryMessage);
            byte[] result = new byte[binaryMessage.length * DECOMPRESSION_FACTOR];
            int resultLength = decompresser.inflate(result);
            // Only the resultLength bytes actually inflated are decoded, as UTF-8.
            return new String(result, 0, resultLength, "UTF-8");
        } catch (Exception e) {
            log.error("Unable to decompress logout message", e);
            // Wrapping the failure as unchecked sends it out through process to its caller.
            throw new RuntimeException(e);
        } finally {
            if (decompresser != null) {
                // end frees the Inflater's native memory; being in finally, it runs when inflate
                // throws too.
                decompresser.end();
            }

        }
    }


    private String parseToken(HttpServletRequest request) {
        String logoutMessage = CommonUtils.safeGetParameter(request, this.logoutParameterName, this.safeParameters);
        if (CommonUtils.isBlank(logoutMessage)) {
            log.error("Could not locate logout message of the request from {}", this.logoutParameterName);
            return null;
        } else {
            // Plain XML text contains the element name; any other text is treated as base64 of
            // deflated XML.
            if (!logoutMessage.contains("SessionIndex")) {
                logoutMessage = this.uncompressLogoutMessage(logoutMessage);
            }

            log.debug("cas服务器回调登出消息为：\n{}", logoutMessage);
            String token = XmlUtils.getTextForElement(logoutMessage, "SessionIndex");
            log.info("cas服务器回调返回的ST为：\n{}", token);
            return token;
        }
    }

    private void destroySession(HttpServletRequest request) {
        String token = this.parseToken(request);
        // With a blank token, nothing is destroyed and nothing is broadcast.
        if (CommonUtils.isNotBlank(token)) {
            this.destroySessionByTicket(token);
            // Receivers hand this ticket to consumers such as LogoutMessageConsumer, which remove
            // their own copy of the session.
            String logoutTopic = EnvProperties.get("cas.logout.topic");
            // Topic and ticket are encoded with the platform default charset.
            messageBroadcastManager.broadcast(new DefaultMessage(logoutTopic.getBytes(), token.getBytes()));
            log.info("向其他服务器广播用户退出消息，topic：{}，ticket：{}", logoutTopic, token);
        }

    }

    private void destroySessionByTicket(String ticket) {
        httpSessionStorage.removeSessionByTicket(ticket);
        // The ticket is removed from both stores, HTTP sessions first, then the auth session.
        authSessionManager.destroySessionByTicket(ticket);
    }

    private boolean isMultipartRequest(HttpServletRequest request) {
        // toLowerCase makes the prefix check case-insensitive, and a missing content type counts
        // as not multipart.
        return request.getContentType() != null && request.getContentType().toLowerCase().startsWith("multipart");
    }

}
