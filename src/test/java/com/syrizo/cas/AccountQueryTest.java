/*
 * Integration tests that log in through TestApp and check four things: the account query endpoint,
 * the AccountService bean called straight from host code, how a non-zero service code becomes an
 * exception, and the position list. The expected ids, names and counts depend on the fixture data
 * behind the running test app.
 */
package com.syrizo.cas;

import static com.syrizo.cas.TestApp.APP;
import static com.syrizo.cas.TestApp.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.cas.TestApp.Browser;
import com.syrizo.cas.dto.AccountDto;
import com.syrizo.cas.service.AccountService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Account queries, account lookups for host code, and the position list. */
public class AccountQueryTest {

    /**
     * Collects each array element's id in array order, so list equality also checks the order.
     */
    private static List<Integer> ids(JsonNode accounts) {
        List<Integer> ids = new ArrayList<>();
        accounts.forEach(account -> ids.add(account.get("id").asInt()));
        return ids;
    }

    @Test
    public void queryAnswersTheMatchingAccounts() throws Exception {
        Browser alice = login("alice");
        JsonNode byPosition = alice.post(APP + "/ac/query.json", "application/json", "{\"positionId\":1}").json();
        // Code 0 marks a successful response envelope, and the matching accounts sit under data.
        assertEquals(0, byPosition.get("code").asInt());
        assertEquals(Arrays.asList(1001, 1003), ids(byPosition.get("data")));
    }

    @Test
    public void accountServiceBeanAnswersHostCodeFromTheStaffService() throws Exception {
        // Taken from the running Spring context, so the calls use the real service wiring without
        // HTTP or a login.
        AccountService accountService = TestApp.spring().getBean(AccountService.class);
        assertEquals(Long.valueOf(1002), accountService.getByWorkEmailPrefixName("bob").getId());
        AccountDto carol = accountService.getByAccountId(1003L);
        assertEquals("王五", carol.getName());
        assertEquals(Long.valueOf(11), carol.getNodes().getId());
        List<AccountDto> accounts = accountService.getByIds(Arrays.asList(1001L, 1003L));
        assertEquals(2, accounts.size());
    }

    @Test
    public void nonZeroCodeBecomesRuntimeException() throws Exception {
        try {
            // Id 9999 is missing from the staff data, so the service's error code has to surface
            // as a RuntimeException. Its message must start with the generic failure text and
            // carry the service's own message.
            TestApp.spring().getBean(AccountService.class).getByAccountId(9999L);
            // Reaching this line means no exception was thrown.
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("服务器处理失败") && e.getMessage().contains("员工不存在"));
        }
    }

    @Test
    public void positionListAnswersEveryPosition() throws Exception {
        JsonNode positions = login("alice").get(APP + "/position/list.json").json().get("data");
        assertEquals(3, positions.size());
        // Index 1 checks the order the list is returned in, not just membership.
        assertEquals("产品经理", positions.get(1).get("name").asText());
    }
}
