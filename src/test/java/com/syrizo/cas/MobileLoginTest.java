/*
 * Tests the *.m chain, where login comes from a token instead of a CAS redirect. The token can
 * arrive as a query parameter or a token header. tokenType chooses which client type's service
 * checks it, MOB_OA when absent. A blank or refused token gives JSON code 402 to AJAX callers.
 */
package com.syrizo.cas;

import static com.syrizo.cas.TestApp.APP;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.cas.TestApp.Browser;

import org.junit.BeforeClass;
import org.junit.Test;

/** Mobile clients log in by token at their client type's OA service. */
public class MobileLoginTest {

    private static final String ACCOUNT_URL = APP + "/ac/currentAccount.m";

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    @Test
    public void tokenOfEachClientTypeLoadsItsAccount() throws Exception {
        // MOB_OA by default; the token's + arrives as a space
        JsonNode byParameter = new Browser().get(ACCOUNT_URL + "?token=mob+alice/token=").json();
        assertEquals(0, byParameter.get("code").asInt());
        assertEquals(1001, byParameter.path("data").path("id").asInt());
        assertEquals("张三", byParameter.path("data").path("name").asText());

        // A header token with tokenType PC_IM resolves to bob.
        JsonNode byHeader = new Browser().get(ACCOUNT_URL + "?tokenType=PC_IM", "token", "pcim-bob-token").json();
        assertEquals(1002, byHeader.path("data").path("id").asInt());
    }

    @Test
    public void blankOrRefusedTokenGivesTokenError() throws Exception {
        JsonNode blank = new Browser().get(ACCOUNT_URL, "X-Requested-With", "XMLHttpRequest").json();
        assertEquals(402, blank.get("code").asInt());
        assertEquals("token为空", blank.get("msg").asText());
        // A ;x.js path parameter does not let the mobile URL skip the token check.
        assertEquals(402, new Browser().get(ACCOUNT_URL + ";x.js", "X-Requested-With", "XMLHttpRequest").json().get("code").asInt());

        // a MOB_OA token is not a PC_IM token
        JsonNode refused = new Browser().get(ACCOUNT_URL + "?tokenType=PC_IM&token=mob-bob-token", "X-Requested-With", "XMLHttpRequest").json();
        // Code 402 and a distinct message tell a refused token apart from a blank one.
        assertEquals(402, refused.get("code").asInt());
        assertEquals("token无效或已过期", refused.get("msg").asText());
        // A token the default service does not know, sent without the AJAX header, ends with HTTP
        // 500.
        assertEquals(500, new Browser().get(ACCOUNT_URL + "?token=unknown").status);
    }
}
