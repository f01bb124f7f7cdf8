/*
 * Checks each message route end to end. A test publishes a message, waits with await or
 * awaitPublished for the outgoing message or Kill Bill state it should cause, then inspects Kill
 * Bill through killBillClient, the database through the repositories, or the plugin requests
 * recorded by kb. Several tests publish the same message twice, then use nothingPublished or a
 * fixed sleep to show that the second delivery changed nothing. Fresh ids from newId keep tests
 * apart, because all of them share one Kill Bill and one database.
 */
package com.renleza.cartwheel.billing;

import com.renleza.cartwheel.billing.client.ExtendedKillBillClient;
import com.renleza.cartwheel.billing.dao.AccountBudgetRepository;
import com.renleza.cartwheel.billing.dao.PaymentRepository;
import com.renleza.cartwheel.billing.dao.models.AccountBudget;
import com.renleza.cartwheel.billing.exceptions.PaymentUnknownStatusException;
import com.renleza.cartwheel.billing.kb.AccountDoesNotExistException;
import com.renleza.cartwheel.billing.kb.transformer.PaymentMethodTransformer;
import com.renleza.cartwheel.billing.kb.transformer.SubscriptionTransformer;
import com.renleza.cartwheel.billing.kb.transformer.UpdateSubscriptionTransformer;
import com.renleza.cartwheel.billing.model.STSPaymentMethod;
import com.renleza.cartwheel.billing.model.Subscription;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.killbill.billing.client.model.Account;
import org.killbill.billing.client.model.InvoiceItem;
import org.killbill.billing.client.model.PaymentMethod;
import org.killbill.billing.entitlement.api.Entitlement.EntitlementState;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Each message route, driven by a message on the events exchange.
 */
public class RoutesTest extends ServiceTestSupport {

    @Autowired
    private AccountBudgetRepository accountBudgetRepository;
    @Autowired
    private PaymentRepository paymentRepository;
    @Autowired
    private ExtendedKillBillClient extendedKillBillClient;
    /**
     * The transformers are called directly in some tests, so the exceptions they throw can be
     * checked without going through a route.
     */
    @Autowired
    private SubscriptionTransformer subscriptionTransformer;
    @Autowired
    private PaymentMethodTransformer paymentMethodTransformer;
    @Autowired
    private UpdateSubscriptionTransformer updateSubscriptionTransformer;

    @Test
    public void agreementCreatesTheAccountOnceWithFieldsAndTags() throws Exception {
        int id = newId();
        // The first agreement creates the account and announces it on kb.account.created, with the
        // customer id as the external key.
        publish("cartwheel.account.agreement.accepted", agreement(id, "NATIONAL_ID"));
        Map<String, Object> created = awaitPublished("kb.account.created");
        assertEquals(String.valueOf(id), created.get("externalKey"));
        Account account = killBillClient.getAccount(String.valueOf(id));
        assertEquals("SAR", account.getCurrency());
        // A NATIONAL_ID agreement gets three custom fields and two tags. internalAccountsGetNoTags
        // shows that INTERNAL gets no tags.
        assertEquals(3, killBillClient.getAccountCustomFields(account.getAccountId()).size());
        assertEquals(2, killBillClient.getAccountTags(account.getAccountId()).size());

        // Repeating the agreement still announces kb.account.created, but with the existing
        // account id. No second account with the same external key appears.
        publish("cartwheel.account.agreement.accepted", agreement(id, "NATIONAL_ID"));
        assertEquals(account.getAccountId().toString(), awaitPublished("kb.account.created").get("accountId"));
        assertEquals(1, killBillClient.getAccounts().stream().filter(a -> a.getExternalKey().equals(String.valueOf(id))).count());
    }

    @Test
    public void internalAccountsGetNoTags() throws Exception {
        int id = newId();
        // An INTERNAL id type gets an account but no tags.
        publish("cartwheel.account.agreement.accepted", agreement(id, "INTERNAL"));
        assertNotNull(awaitPublished("kb.account.created"));
        assertEquals(0, killBillClient.getAccountTags(killBillClient.getAccount(String.valueOf(id)).getAccountId()).size());
    }

    @Test
    public void dealsKeepTheAccountBudgetAndReachTheDealPlugin() throws Exception {
        int customer = newId();
        int dealId = newId();
        // The budget is looked up on 2026-06-01, inside the deal's span, so the lookup finds it
        // whatever today's date is.
        publish("cartwheel.deal.started", map("id", dealId, "customer", customer, "start_date", "2026-01-01", "end_date", "2027-01-01", "max_amount", 5000));
        await(() -> accountBudgetRepository.findActiveBudgetForAccount(LocalDate.parse("2026-06-01"), customer) != null);
        AccountBudget budget = accountBudgetRepository.findActiveBudgetForAccount(LocalDate.parse("2026-06-01"), customer);
        assertEquals(0, new BigDecimal(5000).compareTo(budget.getBudget()));
        // A new budget starts with nothing consumed.
        assertEquals(0, BigDecimal.ZERO.compareTo(budget.getConsumed()));

        // Editing the deal moves the end date but keeps the same budget row, as the unchanged id
        // shows.
        publish("cartwheel.deal.edited", map("id", dealId, "customer", customer, "start_date", "2026-01-01", "end_date", "2027-06-01", "max_amount", 5000));
        await(() -> LocalDate.parse("2027-06-01").equals(accountBudgetRepository.findActiveBudgetForAccount(LocalDate.parse("2026-06-01"), customer).getEndDate()));
        assertEquals(budget.getId(), accountBudgetRepository.findActiveBudgetForAccount(LocalDate.parse("2026-06-01"), customer).getId());

        // Ending the deal is the third request for this deal id that reaches the deal plugin,
        // after the start and the edit.
        publish("cartwheel.deal.ended", map("id", dealId, "customer", customer));
        await(() -> kb.deals.stream().filter(d -> d.contains(String.valueOf(dealId))).count() == 3);
    }

    @Test
    public void dealsWithoutMaxAmountStoreNoBudget() throws Exception {
        int customer = newId();
        // Without max_amount the deal still reaches the plugin, but no budget row is written.
        publish("cartwheel.deal.started", map("id", newId(), "customer", customer, "start_date", "2026-01-01", "end_date", "2027-01-01"));
        await(() -> kb.deals.stream().anyMatch(d -> d.contains(String.valueOf(customer))));
        // The absence of a row cannot be awaited, so a fixed pause gives any late budget write
        // time to appear before the null check.
        Thread.sleep(2000);
        assertNull(accountBudgetRepository.findActiveBudgetForAccount(LocalDate.parse("2026-06-01"), customer));
    }

    @Test
    public void catalogsReachTheCatalogPlugin() throws Exception {
        String catalog = "{\"plans\":[\"" + newId() + "\"]}";
        // A general catalog update must become the current catalog and must also appear among the
        // catalog mappings.
        publish("cartwheel.catalog.updated", catalog);
        await(() -> catalog.equals(kb.catalog) && kb.catalogMappings.contains(catalog));

        String dealCatalog = "{\"plans\":[\"" + newId() + "\"]}";
        // A deal catalog arrives wrapped together with its account. Only the inner catalog reaches
        // the plugin, and the route then announces the subscriptions step.
        publish("cartwheel.deal.catalog.updated", "{\"catalog\":" + dealCatalog + ",\"account\":{\"id\":42}}");
        assertNotNull(awaitPublished("cartwheel.deal.killbill.subscriptions.created"));
        assertEquals(dealCatalog, kb.catalog);
    }

    @Test
    public void subscriptionsAreCreatedWithInstallmentsOnce() throws Exception {
        int customer = newId();
        createAccount(customer);
        String id = "sub-" + newId();
        Map<String, Object> subscription = subscription(id, customer, "vendor.example", "subscriptions", "base", "100");
        // Installments of 300 over 3 months. Right after creation, the settlement fee equals the
        // whole 300.
        withInstallments(subscription, 3, 300);
        UUID kbId = createSubscription(subscription);
        assertEquals(EntitlementState.ACTIVE, killBillClient.getSubscription(kbId).getState());
        assertEquals(0, new BigDecimal(300).compareTo(extendedKillBillClient.getSettleInstallmentsFees(id)));

        // Activating the same subscription again creates nothing, because its external id is
        // already known.
        publish("cartwheel.subscription.activated", subscription);
        assertTrue(nothingPublished("kb.subscription.created"));

        String addOn = "sub-" + newId();
        Map<String, Object> addOnSubscription = subscription(addOn, customer, "vendor.example", "subscriptions", "addon", "10");
        // base_subscription refers to the base by its external id. The add-on lands in the same
        // bundle and keeps its own external id as a custom field.
        addOnSubscription.put("base_subscription", id);
        UUID addOnId = createSubscription(addOnSubscription);
        assertEquals(killBillClient.getSubscription(kbId).getBundleId(), killBillClient.getSubscription(addOnId).getBundleId());
        assertEquals(addOn, extendedKillBillClient.getSubscriptionCustomFields(addOnId).get(0).getValue());
    }

    @Test
    public void badInstallmentPlansAndUnknownCustomersAreRefused() throws Exception {
        int customer = newId();
        createAccount(customer);
        Map<String, Object> subscription = subscription("sub-" + newId(), customer, "vendor.example", "subscriptions", "base", "100");
        // A zero-month plan is refused. Nothing is announced and no bundle exists under the
        // external id.
        withInstallments(subscription, 0, 300);
        publish("cartwheel.subscription.activated", subscription);
        assertTrue(nothingPublished("kb.subscription.created"));
        assertNull(killBillClient.getBundle((String) subscription.get("id")));

        try {
            // A customer id with no account makes the subscription and payment method transformers
            // throw AccountDoesNotExistException.
            subscriptionTransformer.toKbSubscription(mapper.convertValue(subscription(UUID.randomUUID().toString(), newId(), "vendor.example", "subscriptions", "base", "1"), Subscription.class));
            fail();
        } catch (AccountDoesNotExistException expected) {
        }
        STSPaymentMethod card = new STSPaymentMethod();
        card.setAccountId(String.valueOf(newId()));
        try {
            paymentMethodTransformer.toKbPaymentMethod(card);
            fail();
        } catch (AccountDoesNotExistException expected) {
        }
    }

    /**
     * Builds the card message body for a customer. The token lets a test repeat a card or present
     * a new one.
     */
    private Map<String, Object> card(int customer, String token) {
        return map("account_id", String.valueOf(customer), "cc_token", token, "cc_holder_name", "A Holder", "cc_card_number", "4111xxxxxxxx1111", "cc_exp_date", "12/30");
    }

    @Test
    public void cardPaymentMethodsReplaceTheOlderOnesOnce() throws Exception {
        int customer = newId();
        createAccount(customer);
        UUID accountId = killBillClient.getAccount(String.valueOf(customer)).getAccountId();
        // The first card becomes the account's only payment method.
        publish("cartwheel.payment_method.created", card(customer, "tok-1"));
        await(() -> killBillClient.getPaymentMethodsForAccount(accountId).size() == 1);
        UUID first = killBillClient.getPaymentMethodsForAccount(accountId).get(0).getPaymentMethodId();

        // A card with a new token replaces the old method instead of adding a second one. It comes
        // from the STS card plugin and becomes the account default.
        publish("cartwheel.payment_method.created", card(customer, "tok-2"));
        await(() -> !killBillClient.getPaymentMethodsForAccount(accountId).get(0).getPaymentMethodId().equals(first));
        PaymentMethod second = killBillClient.getPaymentMethodsForAccount(accountId).get(0);
        assertEquals(1, killBillClient.getPaymentMethodsForAccount(accountId).size());
        assertEquals("kb-sts-payment-plugin", second.getPluginName());
        assertEquals(second.getPaymentMethodId(), killBillClient.getAccount(accountId).getPaymentMethodId());

        // Repeating the same token must leave the method as it is. A fixed sleep is used because
        // no change can be awaited.
        publish("cartwheel.payment_method.created", card(customer, "tok-2"));
        Thread.sleep(3000);
        assertEquals(second.getPaymentMethodId(), killBillClient.getPaymentMethodsForAccount(accountId).get(0).getPaymentMethodId());
    }

    @Test
    public void creditPaymentMethodsCreateTheMissingAccount() throws Exception {
        int customer = newId();
        // The credit message carries the full account, so the route creates the missing account
        // before adding the credit method. The amount 500 is stored as a plugin property.
        publish("cartwheel.credit.payment_method.created", map("id", "credit-" + newId(), "account", agreement(customer, "NATIONAL_ID").get("account"), "amount", 500));
        await(() -> killBillClient.getAccount(String.valueOf(customer)) != null
                && killBillClient.getAccount(String.valueOf(customer)).getPaymentMethodId() != null);
        PaymentMethod method = killBillClient.getPaymentMethod(killBillClient.getAccount(String.valueOf(customer)).getPaymentMethodId(), true);
        assertEquals("kb-credit-payment-plugin", method.getPluginName());
        assertEquals("500", method.getPluginInfo().getProperties().get(0).getValue());
    }

    @Test
    public void cloudPurchasesPublishTheirPaymentOutcome() throws Exception {
        int customer = newId();
        createAccount(customer);
        // With no payment method, the purchase of 115 fails and the failure is published with its
        // payment status.
        publish("cartwheel.subscription.activated", subscription("sub-" + newId(), customer, "cloud.provider.example", "subscriptions", "base", "115"));
        assertEquals("PAYMENT_FAILURE", awaitPublished("kb.subscription.payment.failed").get("paymentStatus"));

        publish("cartwheel.credit.payment_method.created", map("id", "credit-" + newId(), "account", agreement(customer, "NATIONAL_ID").get("account"), "amount", 500));
        await(() -> killBillClient.getAccount(String.valueOf(customer)).getPaymentMethodId() != null);
        String paid = "sub-" + newId();
        // With a 500 credit, the purchase is paid and announced with its external key. The account
        // then shows a credit balance of 115.
        publish("cartwheel.subscription.activated", subscription(paid, customer, "cloud.provider.example", "subscriptions", "base", "115"));
        assertEquals(paid, awaitPublished("kb.subscription.payment.successful").get("externalKey"));
        Account account = killBillClient.getAccount(killBillClient.getAccount(String.valueOf(customer)).getAccountId(), true, true);
        assertEquals(0, new BigDecimal(115).compareTo(account.getAccountCBA()));
    }

    @Test
    public void unknownCardPaymentsAreStoredAndInquired() throws Exception {
        int customer = newId();
        createAccount(customer);
        publish("cartwheel.payment_method.created", card(customer, "tok-" + customer));
        await(() -> killBillClient.getAccount(String.valueOf(customer)).getPaymentMethodId() != null);
        String refused = "sub-" + newId();
        Map<String, Object> unknown;
        try {
            // The card answer is restored in finally, so a failed assertion cannot leave later
            // tests with a changed card answer. A "500" answer is published as a failure, and an
            // UNKNOWN answer is published as unknown with its payment id.
            kb.setCardAnswer("500");
            publish("cartwheel.subscription.activated", subscription(refused, customer, "cloud.provider.example", "subscriptions", "base", "70"));
            assertEquals(refused, awaitPublished("kb.subscription.payment.failed").get("subscriptionId"));
            kb.setCardAnswer("UNKNOWN");
            publish("cartwheel.subscription.activated", subscription("sub-" + newId(), customer, "cloud.provider.example", "subscriptions", "base", "70"));
            unknown = awaitPublished("kb.subscription.payment.unknown");
        } finally {
            kb.setCardAnswer("PAYMENT_FAILURE");
        }
        String paymentId = (String) unknown.get("paymentId");
        // An unknown payment is stored locally as UNKNOWN. Inquiring about it while Kill Bill
        // still reports it unknown throws PaymentUnknownStatusException.
        assertEquals("UNKNOWN", paymentRepository.findOne(paymentId).getStatus());
        try {
            extendedKillBillClient.inquiry(map("paymentId", paymentId));
            fail();
        } catch (PaymentUnknownStatusException expected) {
        }

        // Once kb resolves the payment, a message on the unknown_payments queue makes the route
        // check it again, publish the failure and update the stored status.
        kb.resolvePayment(UUID.fromString(paymentId), "PAYMENT_FAILURE");
        publishToQueue("unknown_payments", map("paymentId", paymentId));
        assertEquals(paymentId, awaitPublished("kb.subscription.payment.failed").get("paymentId"));
        assertEquals("PAYMENT_FAILURE", paymentRepository.findOne(paymentId).getStatus());
    }

    @Test
    public void planChangesUpdateTheSubscription() throws Exception {
        int customer = newId();
        createAccount(customer);
        String id = "sub-" + newId();
        UUID kbId = createSubscription(subscription(id, customer, "vendor.example", "subscriptions", "base", "100"));
        // Same external id with a new plan, a price of 250 and the PROMO price list. The route
        // applies the product, price list and price override together.
        Map<String, Object> changed = subscription(id, customer, "vendor.example", "subscriptions", "base", "250");
        ((Map<String, Object>) ((Map<String, Object>) changed.get("plan_price")).get("plan")).put("slug", "cloud-server-xl");
        changed.put("price_list", map("slug", "PROMO"));
        publish("cartwheel.subscription.plan.changed", changed);
        await(() -> "cloud-server-xl".equals(killBillClient.getSubscription(kbId).getProductName()));
        org.killbill.billing.client.model.Subscription updated = killBillClient.getSubscription(kbId);
        assertEquals("PROMO", updated.getPriceList());
        assertEquals(0, new BigDecimal(250).compareTo(updated.getPriceOverrides().get(0).getRecurringPrice()));

        Map<String, Object> unmatchedAddOn = subscription("sub-" + newId(), customer, "vendor.example", "subscriptions", "addon", "5");
        unmatchedAddOn.put("base_subscription", id);
        // The changed base subscription converts without error. An add-on that was never created
        // in Kill Bill throws IllegalStateException.
        updateSubscriptionTransformer.toKbSubscription(mapper.convertValue(changed, Subscription.class));
        try {
            updateSubscriptionTransformer.toKbSubscription(mapper.convertValue(unmatchedAddOn, Subscription.class));
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void cancellationsChargeTheCommitmentAndSettleInstallmentsOnce() throws Exception {
        int customer = newId();
        createAccount(customer);
        String id = "sub-" + newId();
        Map<String, Object> subscription = subscription(id, customer, "vendor.example", "subscriptions", "base", "100");
        withInstallments(subscription, 4, 400);
        UUID kbId = createSubscription(subscription);
        // Cancelled on 2026-12-05 with a commitment to 2027-12-01 at 100 a month, the commitment
        // fee is 1100, which is eleven months at 100. Because the subscription has installments,
        // an installments settlement message is also published.
        subscription.put("canceled_at", "2026-12-05T10:00:00.000000+0000");
        subscription.put("commitment_end_date", "2027-12-01T00:00:00.000000+0000");
        publish("cartwheel.subscription.canceled", subscription);

        Map<String, Object> commitment = awaitPublished("billing.subscriptions.commitment_charge");
        assertEquals(kbId.toString(), commitment.get("id"));
        assertEquals(0, new BigDecimal(1100).compareTo(new BigDecimal(commitment.get("fees").toString())));
        assertEquals(kbId.toString(), awaitPublished("billing.subscriptions.installments_settlement").get("subscriptionId"));
        assertEquals(id, awaitPublished("kb.subscription.canceled").get("externalKey"));
        assertEquals(EntitlementState.CANCELLED, killBillClient.getSubscription(kbId).getState());

        UUID accountId = killBillClient.getSubscription(kbId).getAccountId();
        // The charge is added to an invoice asynchronously, so the test waits for the item with
        // that description.
        await(() -> killBillClient.getInvoicesForAccount(accountId).stream().flatMap(i -> i.getItems().stream())
                .anyMatch(item -> "Commitment external charges".equals(item.getDescription())));
        InvoiceItem charge = killBillClient.getInvoicesForAccount(accountId).stream().flatMap(i -> i.getItems().stream())
                .filter(item -> "Commitment external charges".equals(item.getDescription())).findFirst().get();
        assertEquals(0, new BigDecimal(1100).compareTo(charge.getAmount()));
        // kb records the category sent for each invoice item, and that category must name the
        // cancelled subscription.
        assertEquals(kbId.toString(), kb.itemCategories.get(charge.getInvoiceItemId()).get("subscriptionId"));
        // After settlement, no installment fee is left to settle.
        await(() -> extendedKillBillClient.getSettleInstallmentsFees(id).signum() == 0);

        // Cancelling the same subscription again publishes no second cancellation.
        publish("cartwheel.subscription.canceled", subscription);
        assertTrue(nothingPublished("kb.subscription.canceled"));
    }

    @Test
    public void usageCancellationsTakeEffectTwoDaysLater() throws Exception {
        int customer = newId();
        createAccount(customer);
        String id = "usage-" + newId();
        Map<String, Object> subscription = subscription(id, customer, "vendor.example", "usage", "base", "0");
        UUID kbId = createSubscription(subscription);
        // A usage subscription cancelled on 2030-01-10 gets 2030-01-12, two days later, as its
        // Kill Bill cancellation date.
        subscription.put("canceled_at", "2030-01-10T09:00:00.000000+0000");
        publish("cartwheel.subscription.canceled", subscription);
        assertNotNull(awaitPublished("kb.subscription.canceled"));
        assertEquals(org.joda.time.LocalDate.parse("2030-01-12"), killBillClient.getSubscription(kbId).getCancelledDate());
    }

    @Test
    public void commitmentChargesAndSettlementsHappenOncePerSubscription() throws Exception {
        int customer = newId();
        createAccount(customer);
        UUID plain = createSubscription(subscription("sub-" + newId(), customer, "vendor.example", "subscriptions", "base", "100"));
        UUID accountId = killBillClient.getSubscription(plain).getAccountId();
        // The same commitment charge sent twice still gives two invoices, the subscription's own
        // and one charge, so the duplicate is dropped. The sleep lets a late second charge show up
        // before the count is checked.
        publish("billing.subscriptions.commitment_charge", map("id", plain.toString(), "fees", 50));
        publish("billing.subscriptions.commitment_charge", map("id", plain.toString(), "fees", 50));
        await(() -> killBillClient.getInvoicesForAccount(accountId).size() == 2);
        Thread.sleep(2000);
        assertEquals(2, killBillClient.getInvoicesForAccount(accountId).size());

        // A settlement for a subscription without an installment plan never reaches the plugin.
        // For a subscription with a plan, two settlement messages make exactly one plugin call.
        publish("billing.subscriptions.installments_settlement", map("subscriptionId", plain.toString()));
        String id = "sub-" + newId();
        Map<String, Object> withPlan = subscription(id, customer, "vendor.example", "subscriptions", "base", "100");
        withInstallments(withPlan, 2, 100);
        UUID planned = createSubscription(withPlan);
        publish("billing.subscriptions.installments_settlement", map("subscriptionId", planned.toString()));
        publish("billing.subscriptions.installments_settlement", map("subscriptionId", planned.toString()));
        await(() -> extendedKillBillClient.getSettleInstallmentsFees(id).signum() == 0);
        Thread.sleep(2000);
        assertEquals(1, kb.pluginCalls.stream().filter(c -> c.contains("settlement") && c.contains(planned.toString())).count());
        assertEquals(0, kb.pluginCalls.stream().filter(c -> c.contains("settlement") && c.contains(plain.toString())).count());
    }

    @Test
    public void usageIsRecordedOncePerTrackingId() throws Exception {
        int customer = newId();
        createAccount(customer);
        String id = "usage-" + newId();
        UUID kbId = createSubscription(subscription(id, customer, "vendor.example", "usage", "base", "0"));
        Map<String, Object> usage = usage(id, "2026-12-10", 5);
        // The same usage record is published twice. The roll-up shows 5 units, not 10, after the
        // pause.
        publish("cartwheel.subscription.usage.recorded", usage);
        publish("cartwheel.subscription.usage.recorded", usage);
        await(() -> !killBillClient.getRolledUpUsage(kbId, null, org.joda.time.LocalDate.parse("2026-12-01"), org.joda.time.LocalDate.parse("2027-01-01")).getRolledUpUnits().isEmpty());
        Thread.sleep(2000);
        assertEquals(Long.valueOf(5), killBillClient.getRolledUpUsage(kbId, null, org.joda.time.LocalDate.parse("2026-12-01"), org.joda.time.LocalDate.parse("2027-01-01")).getRolledUpUnits().get(0).getAmount());
    }

    @Test
    public void paymentMethodStatusChangesSuspendAndResumeTheAccount() throws Exception {
        String account = String.valueOf(newId());
        // A suspended STC payment method suspends the account, announced as account_suspended, and
        // reactivation announces account_resumed. This works even for an id with no Kill Bill
        // account.
        publish("payments.stc.payment.method.suspended", map("id", "pm-1", "account_id", account, "status", "Inactive"));
        Map<String, Object> suspended = awaitPublished("cartwheel.account.suspended");
        assertEquals(account, suspended.get("id"));
        assertEquals("account_suspended", suspended.get("eventName"));
        publish("payments.stc.payment.method.reactivated", map("id", "pm-1", "account_id", account, "status", "Active"));
        Map<String, Object> resumed = awaitPublished("cartwheel.account.resumed");
        assertEquals(account, resumed.get("id"));
        assertEquals("account_resumed", resumed.get("eventName"));
    }

    @Test
    public void premiumSupportReachesItsPlugin() throws Exception {
        int subscription = newId();
        // id 5 and customer "7" arrive as a number and a string and reach the plugin as the string
        // "5" and the number 7, matching the plugin body's field types.
        publish("cartwheel.subscription.premium_support.enabled", map("id", 5, "start_date", "2026-12-01", "status", "active", "subscription", String.valueOf(subscription), "customer", "7"));
        await(() -> kb.premiumSupports.stream().anyMatch(p -> p.contains("\"subscriptionId\":" + subscription)));
        Map<?, ?> body = mapper.readValue(kb.premiumSupports.stream().filter(p -> p.contains("\"subscriptionId\":" + subscription)).findFirst().get(), Map.class);
        assertEquals("active", body.get("status"));
        assertEquals(7, body.get("customerId"));
        assertEquals("5", body.get("id"));
    }
}
