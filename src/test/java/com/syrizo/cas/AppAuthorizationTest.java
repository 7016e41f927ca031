/*
 * Tests the app authorization step. alice's app list contains this app's code, so she passes and
 * her list is cached in Redis. bob's list does not, so his page GET is redirected to /noAuth and
 * his JSON POST is refused with 403. He can still open the noAuth page and use its logout link.
 */
package com.syrizo.cas;

import static com.syrizo.cas.TestApp.APP;
import static com.syrizo.cas.TestApp.CAS;
import static com.syrizo.cas.TestApp.login;
import static com.syrizo.cas.TestApp.redis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrizo.cas.TestApp.Browser;
import com.syrizo.cas.TestApp.Response;

import org.junit.Test;

/** Only users whose apps hold cas.app.code get in; the others see /noAuth. */
public class AppAuthorizationTest {

    @Test
    public void userWithThisAppPassesAndHisAppsAreCached() throws Exception {
        Browser alice = login("alice");
        assertEquals(200, alice.get(APP + "/ac/currentAccount.json").status);
        assertEquals(200, alice.post(APP + "/position/list.json", "application/json", "{}").status);
        // The cached app list sits under a key built from the SSO cookie, and its JSON must
        // include the code security.
        assertTrue(redis().opsForValue().get("SSO-STORE-APP-ACCESS-" + alice.cookie()).contains("\"security\""));
    }

    @Test
    public void userWithoutThisAppIsSentToNoAuthOrRefusedButMayLogOut() throws Exception {
        Browser bob = login("bob");
        Response get = bob.get(APP + "/ac/currentAccount.json");
        assertEquals(302, get.status);
        assertEquals(APP + "/noAuth", get.location);
        // A POST is refused outright instead of being redirected to the noAuth page.
        assertEquals(403, bob.post(APP + "/ac/query.json", "application/json", "{}").status);

        Response noAuth = bob.get(APP + "/noAuth");
        assertEquals(200, noAuth.status);
        assertTrue(noAuth.body.contains("<a href=\"http://localhost:8080/ac/logout.do\">退出</a>"));

        String cookie = bob.cookie();
        Response logout = bob.get(APP + "/ac/logout.do");
        assertTrue(logout.location, logout.location.startsWith(CAS + "/logout"));
        // Logging out also removes the cached app list for the old cookie.
        assertFalse(redis().hasKey("SSO-STORE-APP-ACCESS-" + cookie));
    }
}
