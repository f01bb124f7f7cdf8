/*
 * Drives each REST endpoint end to end. Each test first builds state by publishing messages or
 * calling ServiceTestSupport helpers, waits where that handling is asynchronous, then reads
 * endpoints through rest and parses the bodies with mapper. All tests share one Kill Bill and one
 * database, so each takes fresh ids from newId. The STC_ACCOUNT and STC_BROKEN_ACCOUNT ids are
 * ones for which the tests expect fixed STC data or an STC error.
 */
package com.renleza.cartwheel.billing;

import com.fasterxml.jackson.databind.JsonNode;
import com.renleza.cartwheel.billing.dao.PaymentRepository;
import com.renleza.cartwheel.billing.dao.models.Payment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.killbill.billing.client.model.Invoice;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each REST endpoint, answering from data that the routes put in place first.
 */
public class ResourcesTest extends ServiceTestSupport {

    @Autowired
    private PaymentRepository paymentRepository;

    /**
     * Returns the raw response without checking its status, so callers can assert on 400 or 404
     * answers.
     */
    private ResponseEntity<String> get(String path) {
        return rest.getForEntity(path, String.class);
    }

    /**
     * When the status is not 200, the assertion message is the response body, which puts the
     * server's error text in the test report.
     */
    private JsonNode json(String path) throws Exception {
        ResponseEntity<String> response = get(path);
        assertEquals(response.getBody(), 200, response.getStatusCodeValue());
        return mapper.readTree(response.getBody());
    }

    /**
     * Serialises the body with the shared mapper and sends it as JSON. The status is left for the
     * caller to check. An empty string body goes out as the JSON text "", with two quote
     * characters.
     */
    private ResponseEntity<String> post(String path, Object body) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForEntity(path, new HttpEntity<>(mapper.writeValueAsString(body), headers), String.class);
    }

    /**
     * Creates a base subscription priced at 100 with an installment plan of the given month count
     * and total. It returns the external id, not the Kill Bill UUID.
     */
    private String subscriptionWithInstallments(int customer, int months, int total) throws Exception {
        String id = "sub-" + newId();
        Map<String, Object> subscription = subscription(id, customer, "vendor.example", "subscriptions", "base", "100");
        withInstallments(subscription, months, total);
        createSubscription(subscription);
        return id;
    }

    @Test
    public void accountInvoicesArePaidAndServedByTheInvoicePlugin() throws Exception {
        int customer = newId();
        createAccount(customer);
        createSubscription(subscription("sub-" + newId(), customer, "vendor.example", "subscriptions", "base", "100"));
        JsonNode invoices = json("/accounts/" + customer + "/invoices");
        // One base subscription gives exactly one invoice, whose first item is its recurring
        // charge.
        assertEquals(1, invoices.size());
        assertEquals("RECURRING", invoices.get(0).get("items").get(0).get("itemType").asText());

        JsonNode invoice = json("/invoices/" + invoices.get(0).get("invoiceId").asText());
        // compareTo is used because BigDecimal.equals also compares scale, so 100 and 100.00 would
        // not be equal.
        assertEquals(0, new BigDecimal(100).compareTo(invoice.get("amount").decimalValue()));
        assertEquals("RECURRING", invoice.get("invoiceItems").get(0).get("itemType").asText());

        // A credit payment method of 1000 gives the account funds for the 100 invoice. The wait
        // covers the route's asynchronous handling of the message.
        publish("cartwheel.credit.payment_method.created", map("id", "credit-" + newId(), "account", agreement(customer, "NATIONAL_ID").get("account"), "amount", 1000));
        await(() -> killBillClient.getAccount(String.valueOf(customer)).getPaymentMethodId() != null);
        // Paying the outstanding invoices answers 204 with no body. Afterwards the invoice balance
        // is zero.
        assertEquals(204, post("/accounts/" + customer + "/invoicePayments", "").getStatusCodeValue());
        Invoice paid = killBillClient.getInvoicesForAccount(killBillClient.getAccount(String.valueOf(customer)).getAccountId()).get(0);
        assertEquals(0, BigDecimal.ZERO.compareTo(paid.getBalance()));

        // A fresh id has no account, so the same call answers 400.
        assertEquals(400, post("/accounts/" + newId() + "/invoicePayments", "").getStatusCodeValue());
    }

    @Test
    public void paymentMethodsAndPaymentsJoinKillBillAndStc() throws Exception {
        // STC_ACCOUNT serves both as the customer number and as the account id sent to STC, so it
        // must parse as an int.
        int customer = Integer.parseInt(STC_ACCOUNT);
        createAccount(customer);
        publish("cartwheel.payment_method.created", map("account_id", STC_ACCOUNT, "cc_token", "tok-" + newId(), "cc_holder_name", "A Holder",
                "cc_card_number", "4111xxxxxxxx1111", "cc_exp_date", "12/30"));
        await(() -> killBillClient.getAccount(STC_ACCOUNT).getPaymentMethodId() != null);
        JsonNode methods = json("/accounts/" + STC_ACCOUNT + "/payment-methods");
        // There are two methods: the card published above comes first with partner STS, and the
        // STC method comes second and is marked as the default.
        assertEquals(2, methods.size());
        assertEquals("STS", methods.get(0).get("partnerId").asText());
        assertEquals("A Holder", methods.get(0).get("details").get("cc_holder_name").asText());
        assertEquals("STC", methods.get(1).get("partnerId").asText());
        assertEquals("stc-1", methods.get(1).get("id").asText());
        assertTrue(methods.get(1).get("isDefault").asBoolean());

        createSubscription(subscription("sub-" + newId(), customer, "vendor.example", "subscriptions", "base", "30"));
        // The status is not checked here. The card attempt for the 30 invoice is expected to fail,
        // which shows below as PAYMENT_FAILURE.
        post("/accounts/" + STC_ACCOUNT + "/invoicePayments", "");
        JsonNode payments = json("/accounts/" + STC_ACCOUNT + "/payments");
        JsonNode card = payments.get(0).get("payment");
        assertEquals("PAYMENT_FAILURE", card.get("transactions").get(0).get("status").asText());
        assertEquals("STS", card.get("paymentMethod").get("partnerId").asText());
        // In the joined list, Kill Bill card payments come first and the STC payment comes last.
        assertEquals("stc-pay-1", payments.get(payments.size() - 1).get("payment").get("id").asText());
    }

    @Test
    public void anStcFailureAnswersBadRequest() throws Exception {
        // STC calls for this id fail, and the endpoint answers that failure with 400 and the code
        // "1" in the body.
        createAccount(Integer.parseInt(STC_BROKEN_ACCOUNT));
        ResponseEntity<String> response = get("/accounts/" + STC_BROKEN_ACCOUNT + "/payment-methods");
        assertEquals(400, response.getStatusCodeValue());
        assertEquals("1", mapper.readTree(response.getBody()).get("code").asText());
    }

    @Test
    public void installmentsArePagedAndTheirFeesSummed() throws Exception {
        int customer = newId();
        createAccount(customer);
        // There are two plans: 300 over 3 months and 50 over 2 months. A page of size 1 from index
        // 1 holds only the second plan, whose first item is 50 / 2 = 25.
        String first = subscriptionWithInstallments(customer, 3, 300);
        subscriptionWithInstallments(customer, 2, 50);
        assertEquals(2, json("/accounts/" + customer + "/installments").size());
        JsonNode page = json("/accounts/" + customer + "/installments?size=1&startIndex=1");
        assertEquals(1, page.size());
        assertEquals(0, new BigDecimal(25).compareTo(page.get(0).get("items").get(0).get("amount").decimalValue()));

        // Only the first subscription's plan is returned, with its three items. Its settlement fee
        // is the whole 300 total.
        JsonNode plans = json("/subscriptions/" + first + "/installments?size=5&startIndex=0");
        assertEquals(3, plans.get(0).get("items").size());
        assertEquals(0, new BigDecimal(300).compareTo(json("/subscriptions/" + first + "/settlement-installments-fees").get("fees").decimalValue()));
    }

    @Test
    public void budgetsAndDryRunsAnswerForActiveDeals() throws Exception {
        int customer = newId();
        LocalDate today = LocalDate.now();
        // Before any deal exists the customer has no budget, so both the budget read and the dry
        // run answer 404.
        assertEquals(404, get("/accounts/" + customer + "/budget").getStatusCodeValue());
        assertEquals(404, post("/budgets/" + customer + "/dry-run", subscription("s", customer, "x", "subscriptions", "base", "100")).getStatusCodeValue());

        // The deal runs from ten days ago to 45 days ahead with a 5000 cap. The budget appears
        // only once the message is handled, hence the wait.
        publish("cartwheel.deal.started", map("id", newId(), "customer", customer, "start_date", today.minusDays(10).toString(),
                "end_date", today.plusDays(45).toString(), "max_amount", 5000));
        await(() -> get("/accounts/" + customer + "/budget").getStatusCodeValue() == 200);
        assertEquals(5000, json("/accounts/" + customer + "/budget").get("budget").asInt());

        JsonNode budget = mapper.readTree(post("/budgets/" + customer + "/dry-run", subscription("s", customer, "x", "subscriptions", "base", "100")).getBody());
        // For a recurring price of 100, the dry run reports 200 without reaching the 5000 cap. For
        // a price of 2300, it reports the cap as reached.
        assertEquals(0, new BigDecimal(200).compareTo(budget.get("amount").decimalValue()));
        assertFalse(budget.get("reachedMaxAmount").asBoolean());
        budget = mapper.readTree(post("/budgets/" + customer + "/dry-run", subscription("s", customer, "x", "subscriptions", "base", "2300")).getBody());
        assertTrue(budget.get("reachedMaxAmount").asBoolean());

        // Without override_price, the phase prices decide the amount. A fixed 30 in the first
        // phase, plus 50 fixed and two periods of 100 recurring in the evergreen phase, gives 30 +
        // 50 + 200 = 280.
        Map<String, Object> phased = subscription("s", customer, "x", "subscriptions", "base", "100");
        phased.remove("override_price");
        ((Map<String, Object>) phased.get("plan_price")).put("phases", Arrays.asList(
                map("type", "fixed_term", "billing_period", "monthly", "prices", Arrays.asList(map("type", "fixed", "value", 30))),
                map("type", "evergreen", "billing_period", "monthly", "prices", Arrays.asList(map("type", "fixed", "value", 50), map("type", "recurring", "value", 100)))));
        budget = mapper.readTree(post("/budgets/" + customer + "/dry-run", phased).getBody());
        assertEquals(0, new BigDecimal(280).compareTo(budget.get("amount").decimalValue()));
    }

    @Test
    public void unknownPaymentsAreCounted() throws Exception {
        // Reads the count first, so the check holds even when other tests have already stored
        // unknown payments.
        long before = json("/stats/payments").get("unknownPaymentsCount").asLong();
        Payment payment = new Payment();
        payment.setId(UUID.randomUUID().toString());
        payment.setStatus("UNKNOWN");
        payment.setCreatedAt(ZonedDateTime.now());
        payment.setUpdatedAt(ZonedDateTime.now());
        // Saved straight to the repository without going through Kill Bill, since the stats count
        // comes from stored payment rows.
        paymentRepository.save(payment);
        assertEquals(before + 1, json("/stats/payments").get("unknownPaymentsCount").asLong());
    }

    @Test
    public void subscriptionUsagesAndCommitmentFeesAnswer() throws Exception {
        int customer = newId();
        createAccount(customer);
        String usage = "usage-" + newId();
        // A usage subscription priced at 0, so only the recorded units matter.
        createSubscription(subscription(usage, customer, "vendor.example", "usage", "base", "0"));
        publish("cartwheel.subscription.usage.recorded", usage(usage, "2026-12-03", 7));
        // Usage is handled asynchronously, so the test polls until the December roll-up has one
        // entry.
        await(() -> json("/subscriptions/" + usage + "/usages?start=2026-12-01&end=2026-12-31").get("rolledUpUnits").size() == 1);
        assertEquals(7, json("/subscriptions/" + usage + "/usages?start=2026-12-01&end=2026-12-31").get("rolledUpUnits").get(0).get("amount").asInt());

        String id = "sub-" + newId();
        createSubscription(subscription(id, customer, "vendor.example", "subscriptions", "base", "100"));
        // With a monthly price of 100, an end date of 2027-06-01 yields a fee of 500 and an end
        // date of 2027-01-01 yields none. A missing or empty endDate answers 400.
        assertEquals(0, new BigDecimal(500).compareTo(json("/subscriptions/" + id + "/cancellation-commitment-fees?endDate=2027-06-01").get("fees").decimalValue()));
        assertEquals(0, BigDecimal.ZERO.compareTo(json("/subscriptions/" + id + "/cancellation-commitment-fees?endDate=2027-01-01").get("fees").decimalValue()));
        assertEquals(400, get("/subscriptions/" + id + "/cancellation-commitment-fees").getStatusCodeValue());
        assertEquals(400, get("/subscriptions/" + id + "/cancellation-commitment-fees?endDate=").getStatusCodeValue());

        int lateCycle = newId();
        // Bill cycle day 31 with a start on 5 November checks the case where the cycle day falls
        // after the start day. An end date of 2027-05-05 still yields 500.
        Map<String, Object> agreement = agreement(lateCycle, "NATIONAL_ID");
        ((Map<String, Object>) agreement.get("account")).put("bill_cycle_day", 31);
        publish("cartwheel.account.agreement.accepted", agreement);
        await(() -> killBillClient.getAccount(String.valueOf(lateCycle)) != null);
        String november = "sub-" + newId();
        Map<String, Object> novemberStart = subscription(november, lateCycle, "vendor.example", "subscriptions", "base", "100");
        novemberStart.put("start", "2026-11-05T00:00:00.000000+0000");
        createSubscription(novemberStart);
        assertEquals(0, new BigDecimal(500).compareTo(json("/subscriptions/" + november + "/cancellation-commitment-fees?endDate=2027-05-05").get("fees").decimalValue()));
    }
}
