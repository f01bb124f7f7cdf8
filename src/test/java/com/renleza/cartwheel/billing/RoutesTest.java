package com.renleza.cartwheel.billing;

import java.util.Map;

import org.junit.Test;
import org.killbill.billing.client.model.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Each message route, driven by a message on the events exchange.
 */
public class RoutesTest extends ServiceTestSupport {

    @Test
    public void agreementCreatesTheAccountOnceWithFieldsAndTags() throws Exception {
        int id = newId();
        publish("cartwheel.account.agreement.accepted", agreement(id, "NATIONAL_ID"));
        Map<String, Object> created = awaitPublished("kb.account.created");
        assertNotNull(created);
        assertEquals(String.valueOf(id), created.get("externalKey"));
        Account account = killBillClient.getAccount(String.valueOf(id));
        assertEquals("SAR", account.getCurrency());
        assertEquals(3, killBillClient.getAccountCustomFields(account.getAccountId()).size());
        assertEquals(2, killBillClient.getAccountTags(account.getAccountId()).size());

        publish("cartwheel.account.agreement.accepted", agreement(id, "NATIONAL_ID"));
        assertEquals(account.getAccountId().toString(), awaitPublished("kb.account.created").get("accountId"));
        assertEquals(1, killBillClient.getAccounts().stream().filter(a -> a.getExternalKey().equals(String.valueOf(id))).count());
    }
}
