/*
 * End-to-end tests of the PC login chain against the test CAS server and Redis started by TestApp.
 * They cover the redirects for anonymous requests, the ticket round trip that sets the SSO cookie
 * and the Redis mappings, and a cookie reused where there is no HttpSession. They also cover the
 * account cache, logout cleanup, and the error path for a user the staff service does not know.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.cas.TestApp.Browser;
import com.syrizo.cas.TestApp.Response;
import com.syrizo.cas.session.AuthSessionManager;

import java.util.Collections;
import java.util.Date;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.BeforeClass;
import org.junit.Test;

/** The PC login through CAS. */
public class LoginTest {

    private static final String ACCOUNT_URL = APP + "/ac/currentAccount.json";

    /**
     * Starts the shared test app once, before any test in this class runs.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    @Test
    public void protectedUrlWithoutLoginRedirectsToCasOrAnswersNoLogin() throws Exception {
        Response page = new Browser().get(ACCOUNT_URL);
        assertEquals(302, page.status);
        // A page request goes to CAS login, carrying the full requested URL, encoded, as the
        // service.
        assertEquals(CAS + "/login?service=" + enc(ACCOUNT_URL), page.location);
        // Suffixes hidden inside a ;path parameter still get the CAS redirect, so they neither
        // move the request to the mobile chain nor make it count as an ignored static file.
        assertEquals(302, new Browser().get(ACCOUNT_URL + ";x.m").status);
        assertEquals(302, new Browser().get(ACCOUNT_URL + ";x.js").status);

        // An XMLHttpRequest gets a JSON 401 instead of a redirect, and its redirectUrl stops at
        // service= with no value.
        JsonNode ajax = new Browser().get(ACCOUNT_URL, "X-Requested-With", "XMLHttpRequest").json();
        assertEquals(401, ajax.get("code").asInt());
        assertEquals("用户未登录", ajax.get("msg").asText());
        assertEquals(CAS + "/login?service=", ajax.path("data").path("redirectUrl").asText());
    }

    @Test
    public void ignoredUrlPassesWithoutLogin() throws Exception {
        // A 404 rather than a 302 shows the request passed the filters without a login and reached
        // the app, which has no such file.
        assertEquals(404, new Browser().get(APP + "/public/readme.txt").status);
    }

    @Test
    public void ticketIsValidatedMappedToCookieAndRemovedFromUrl() throws Exception {
        Browser browser = new Browser();
        // The test CAS server's username parameter logs in directly and redirects back with ticket
        // appended to the service URL.
        Response cas = browser.get(CAS + "/login?service=" + enc(ACCOUNT_URL + "?a=1") + "&username=alice");
        // Adding seven skips past "ticket=", leaving the ticket value, which runs to the end of
        // the location.
        String ticket = cas.location.substring(cas.location.indexOf("ticket=") + 7);
        Response back = browser.get(cas.location);

        assertEquals(302, back.status);
        // The app answers the ticket with a redirect to the same URL without the ticket. It keeps
        // ?a=1 and may add a jsessionid path parameter.
        assertTrue(back.location, back.location.matches("http://localhost:8080/ac/currentAccount\\.json(;jsessionid=[^?]+)?\\?a=1"));
        String cookie = browser.cookie();
        // The SSO cookie value ends with the host and port it was issued on.
        assertTrue(cookie.endsWith(".localhost:8080"));
        assertTrue(back.setCookies.stream().anyMatch(c -> c.startsWith(COOKIE + "=") && c.contains("; Secure")));
        // Redis holds the ticket-to-cookie and cookie-to-ticket mappings in both directions, plus
        // the assertion under the cookie as text that names alice.
        assertEquals(cookie, redis().opsForValue().get("SSO-MAPPING-ST-2-SC-" + ticket));
        assertEquals(ticket, redis().opsForValue().get("SSO-MAPPING-SC-2-ST-" + cookie));
        assertTrue(redis().opsForValue().get("SSO-SC-2-ASSERTION-" + cookie).contains("\"alice\""));
        // After the round trip, the cookie alone is enough.
        assertEquals(200, browser.get(ACCOUNT_URL).status);
    }

    @Test
    public void usedTicketIsRefused() throws Exception {
        Browser alice = login("alice");
        Browser replay = new Browser();
        // A fresh browser replays alice's ticket, which has already been validated, and CAS
        // service tickets are single use.
        Response reused = replay.get(ACCOUNT_URL + "?ticket=" + alice.ticket);
        // The failed validation shows as 500, and no SSO cookie is issued.
        assertEquals(500, reused.status);
        assertNull(replay.cookie());
    }

    @Test
    public void cookieLogsInFromRedisWithoutHttpSession() throws Exception {
        Browser otherNode = new Browser();
        // Only the SSO cookie is copied, with no JSESSIONID, so authentication cannot come from an
        // HttpSession.
        otherNode.cookies.put(COOKIE, login("alice").cookie());
        Response account = otherNode.get(ACCOUNT_URL);
        assertEquals(200, account.status);
        assertEquals(1001, account.json().path("data").path("id").asInt());

        Browser unknown = new Browser();
        // A well-formed but unknown cookie finds nothing in Redis and falls back to the CAS
        // redirect.
        unknown.cookies.put(COOKIE, "1.unknown.localhost:8080");
        assertEquals(302, unknown.get(ACCOUNT_URL).status);
    }

    @Test
    public void assertionReadBackFromRedisKeepsItsDates() throws Exception {
        AuthSessionManager manager = TestApp.spring().getBean(AuthSessionManager.class);
        // Small fixed epoch-millisecond values allow exact equality checks after the Redis round
        // trip.
        Date from = new Date(1000L), until = new Date(2000L), authenticated = new Date(500L);
        manager.recordSession("ST-dates", "cookie-dates", new AssertionImpl(
                new AttributePrincipalImpl("alice", Collections.singletonMap("staffNo", "S1001")),
                from, until, authenticated, Collections.emptyMap()));

        // The assertion is read back by cookie alone, so the principal name, its attributes and
        // all three dates must survive serialization.
        Assertion assertion = manager.getAssertionBySessionCookie("cookie-dates");
        assertEquals("alice", assertion.getPrincipal().getName());
        assertEquals("S1001", assertion.getPrincipal().getAttributes().get("staffNo"));
        assertEquals(from, assertion.getValidFromDate());
        assertEquals(until, assertion.getValidUntilDate());
        assertEquals(authenticated, assertion.getAuthenticationDate());
    }

    @Test
    public void currentAccountComesFromStaffServiceThenFromRedis() throws Exception {
        Browser alice = login("alice");
        JsonNode first = alice.get(ACCOUNT_URL).json();
        assertEquals(0, first.get("code").asInt());
        assertEquals("张三", first.path("data").path("name").asText());
        // The account's organization node also comes from the staff service.
        assertEquals(10, first.path("data").path("nodes").path("id").asInt());

        String key = "SSO-STORE-ACCOUNT-" + alice.cookie();
        // Edits the cached account JSON directly in Redis, so the edited name in the next response
        // proves that read skipped the staff service.
        redis().opsForValue().set(key, redis().opsForValue().get(key).replace("张三", "缓存中的张三"));
        assertEquals("缓存中的张三", alice.get(ACCOUNT_URL).json().path("data").path("name").asText());
    }

    @Test
    public void logoutClearsRedisExpiresCookieAndGoesToCasLogout() throws Exception {
        Browser alice = login("alice");
        String cookie = alice.cookie();
        // Loads the account first, so its cache entry exists before logout.
        alice.get(ACCOUNT_URL);
        Response logout = alice.get(APP + "/ac/logout.do");

        assertEquals(302, logout.status);
        // Logout redirects to CAS logout, with the app root plus a v= parameter as the return
        // service.
        assertTrue(logout.location, logout.location.startsWith(CAS + "/logout?service=" + enc(APP + "?v=")));
        // The SSO cookie is expired with an empty value and Max-Age=0.
        assertTrue(logout.setCookies.stream().anyMatch(c -> c.startsWith(COOKIE + "=;") && c.contains("Max-Age=0")));
        // Every key stored per cookie is removed, and so is the ticket mapping.
        for (String prefix : new String[] {"SSO-SC-2-ASSERTION-", "SSO-MAPPING-SC-2-ST-", "SSO-STORE-ACCOUNT-", "SSO-STORE-APP-ACCESS-"}) {
            assertFalse(prefix, redis().hasKey(prefix + cookie));
        }
        assertFalse(redis().hasKey("SSO-MAPPING-ST-2-SC-" + alice.ticket));

        // A copy of the old cookie in a fresh browser is no longer accepted.
        Browser oldCookie = new Browser();
        oldCookie.cookies.put(COOKIE, cookie);
        assertEquals(302, oldCookie.get(ACCOUNT_URL).status);
    }

    @Test
    public void userMissingFromStaffDataGetsSystemErrorJson() throws Exception {
        // mallory passes CAS but has no staff record.
        Browser mallory = login("mallory");
        Response ajax = mallory.get(ACCOUNT_URL, "X-Requested-With", "XMLHttpRequest");
        // AJAX callers get a JSON body with code 500 and a generic message, while a page request
        // gets HTTP status 500.
        assertEquals(500, ajax.json().get("code").asInt());
        assertEquals("系统错误", ajax.json().get("msg").asText());
        assertEquals(500, mallory.get(ACCOUNT_URL).status);
    }
}
