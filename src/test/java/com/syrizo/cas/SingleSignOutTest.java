/*
 * Tests single sign-out in three paths. The CAS server posts a SAML LogoutRequest, plain or
 * deflated and Base64-encoded, to any app URL. A logout received by one node is broadcast so that
 * a second node on port 8081 drops its HttpSession. In the reverse direction, an expired
 * HttpSession removes the Redis session and notifies the registered SessionInvalidMessageConsumer
 * beans. assertLoggedOut checks that both the Redis keys and the HttpSession are gone.
 */
package com.syrizo.cas;

import static com.syrizo.cas.TestApp.APP;
import static com.syrizo.cas.TestApp.CAS;
import static com.syrizo.cas.TestApp.COOKIE;
import static com.syrizo.cas.TestApp.enc;
import static com.syrizo.cas.TestApp.login;
import static com.syrizo.cas.TestApp.redis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrizo.cas.TestApp.Browser;
import com.syrizo.cas.filter.logout.SessionInvalidMessageConsumer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/** The CAS server's logout request, its broadcast to other nodes, and HttpSession expiry. */
public class SingleSignOutTest {

    private static final String ACCOUNT_URL = APP + "/ac/currentAccount.json";

    /**
     * Builds the minimal SAML 2.0 LogoutRequest body, whose SessionIndex carries the service
     * ticket that identifies the session to end.
     */
    private static String logoutRequest(String ticket) {
        return "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"LR-1\" Version=\"2.0\"><saml:NameID>@NOT_USED@</saml:NameID><samlp:SessionIndex>" + ticket
                + "</samlp:SessionIndex></samlp:LogoutRequest>";
    }

    private static void assertLoggedOut(Browser browser) throws Exception {
        // Both the ticket mapping and the assertion are gone from Redis.
        assertFalse(redis().hasKey("SSO-MAPPING-ST-2-SC-" + browser.ticket));
        assertFalse(redis().hasKey("SSO-SC-2-ASSERTION-" + browser.cookie()));
        // the HttpSession that holds the assertion is gone too, or this request would pass
        assertEquals(302, browser.get(ACCOUNT_URL).status);
    }

    @Test
    public void casLogoutPostsPlainLogoutRequestThatEndsTheSession() throws Exception {
        Browser alice = login("alice");
        assertEquals(200, alice.get(ACCOUNT_URL).status);
        // The app is never called directly here, so the logout at CAS alone has to end its
        // session.
        assertEquals(302, alice.get(CAS + "/logout?service=" + enc(APP)).status);
        assertLoggedOut(alice);
    }

    @Test
    public void deflatedLogoutRequestEndsTheSession() throws Exception {
        Browser alice = login("alice");
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // Closing the deflater in try-with-resources writes the final block before toByteArray
        // reads the bytes.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(logoutRequest(alice.ticket).getBytes(StandardCharsets.UTF_8));
        }
        String message = Base64.getEncoder().encodeToString(deflated.toByteArray());
        // The logout POST to the root URL gets 200 with no login.
        assertEquals(200, new Browser().post(APP + "/", "application/x-www-form-urlencoded", "logoutRequest=" + enc(message)).status);
        assertLoggedOut(alice);
    }

    @Test
    public void unknownTicketLeavesOtherSessionsAlone() throws Exception {
        Browser alice = login("alice");
        // A LogoutRequest for an unknown ticket still gets 200 and leaves alice's session working.
        assertEquals(200, new Browser().post(ACCOUNT_URL, "application/x-www-form-urlencoded",
                "logoutRequest=" + enc(logoutRequest("ST-unknown"))).status);
        assertEquals(200, alice.get(ACCOUNT_URL).status);
    }

    @Test
    public void broadcastDropsTheHttpSessionOnAnotherNode() throws Exception {
        // Node A runs on 8080 and node B on 8081.
        TestApp.start();
        TestApp.startNode(8081);
        Browser nodeB = new Browser();
        // Logs in at CAS but hands the ticket to node B by rewriting the port in the redirect.
        String location = nodeB.get(CAS + "/login?service=" + enc(ACCOUNT_URL) + "&username=alice").location;
        nodeB.ticket = location.substring(location.indexOf("ticket=") + 7);
        nodeB.get(location.replace(":8080", ":8081"));
        String nodeBUrl = "http://localhost:8081/ac/currentAccount.json";
        assertEquals(200, nodeB.get(nodeBUrl).status);
        // Node B now holds an HttpSession, which the broadcast has to remove.
        assertTrue(nodeB.cookies.containsKey("JSESSIONID"));

        // The LogoutRequest is sent to node A only.
        new Browser().post(ACCOUNT_URL, "application/x-www-form-urlencoded", "logoutRequest=" + enc(logoutRequest(nodeB.ticket)));
        int status = 200;
        // The broadcast is asynchronous, so the test polls up to 50 times at 100 ms, about five
        // seconds, until node B stops answering 200.
        for (int i = 0; i < 50 && status == 200; i++) {
            Thread.sleep(100);
            status = nodeB.get(nodeBUrl).status;
        }
        assertEquals(302, status);
    }

    @Test
    public void expiredHttpSessionDestroysRedisSessionAndTellsConsumers() throws Exception {
        Browser alice = login("alice");
        // The consumer registered below records each call's two arguments, and the test expects
        // the user name and the SSO cookie.
        List<String> told = new ArrayList<>();
        ((ConfigurableApplicationContext) TestApp.spring()).getBeanFactory().registerSingleton("testSessionInvalidConsumer",
                (SessionInvalidMessageConsumer) (appId, ticket) -> told.add(appId + " " + ticket));

        SessionHandler sessions = TestApp.start().getSessionHandler();
        // Invalidates alice's HttpSession through Jetty's session handler, as expiry would,
        // finding it by the id taken from the JSESSIONID cookie.
        sessions.getSession(sessions.getSessionIdManager().getId(alice.cookies.get("JSESSIONID"))).invalidate();

        // Exactly one notification is expected, for alice and her SSO cookie.
        assertEquals(1, told.size());
        assertEquals("alice " + alice.cookie(), told.get(0));
        assertFalse(redis().hasKey("SSO-MAPPING-ST-2-SC-" + alice.ticket));
        Browser cookieOnly = new Browser();
        cookieOnly.cookies.put(COOKIE, alice.cookie());
        // The cookie alone no longer logs in.
        assertEquals(302, cookieOnly.get(ACCOUNT_URL).status);
    }
}
