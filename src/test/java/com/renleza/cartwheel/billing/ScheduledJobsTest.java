/*
 * Integration tests for the billing service's scheduled jobs, with direct checks on
 * AccountBudgetForecastCalculator. The first four tests create accounts and subscriptions by
 * publishing platform events through ServiceTestSupport. They then poll until a job's effect shows
 * up in Kill Bill, the fees endpoint, captured console output, the budget and usage repositories,
 * or the event exchange. Clearing both repositories before each test keeps earlier budgets out of
 * the jobs' runs. The last three tests call the calculator directly and do not depend on the
 * crons.
 */
package com.renleza.cartwheel.billing;

import com.renleza.cartwheel.billing.budgets.AccountBudgetForecastCalculator;
import com.renleza.cartwheel.billing.config.AccountStatus;
import com.renleza.cartwheel.billing.dao.AccountBudgetRepository;
import com.renleza.cartwheel.billing.dao.AccountDailyUsageAmountRepository;
import com.renleza.cartwheel.billing.dao.models.AccountBudget;
import com.renleza.cartwheel.billing.dao.models.AccountDailyUsageAmount;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.killbill.billing.client.model.Invoice;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.test.context.TestPropertySource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The four jobs on their crons, set here to fire every two seconds, and the budget rules they rest on.
 */
@TestPropertySource(properties = {
        "budget.forecast.job.cron=0/2+*+*+*+*+?",
        "installment.invoicing.job.cron=0/2+*+*+*+*+?",
        "overdue.payments.job.cron=0/2+*+*+*+*+?",
        "unbilled.usage.job.cron=*/2 * * * * *"})
public class ScheduledJobsTest extends ServiceTestSupport {

    // Captures console output so the installment test can find the line the invoicing job prints
    // for each invoice.
    @Rule
    public OutputCapture output = new OutputCapture();

    @Autowired
    private AccountBudgetRepository accountBudgetRepository;
    @Autowired
    private AccountDailyUsageAmountRepository accountDailyUsageAmountRepository;
    @Autowired
    private AccountBudgetForecastCalculator calculator;

    @Before
    public void onlyThisTestsBudgets() {
        // Leftover budgets would be forecast again on every run and could publish suspend or
        // resume events that the forecast test would take for its own.
        accountBudgetRepository.deleteAll();
        accountDailyUsageAmountRepository.deleteAll();
    }

    private UUID accountId(int customer) throws Exception {
        // Kill Bill keys accounts by the integer id as an external key, but its own ids are UUIDs,
        // so each lookup goes through the client.
        return killBillClient.getAccount(String.valueOf(customer)).getAccountId();
    }

    private AccountBudget budget(int customer, int amount, AccountStatus status) {
        AccountBudget budget = new AccountBudget();
        budget.setAccountId(customer);
        // The window runs from 30 days back to 40 days ahead so that today always falls inside it,
        // whatever day the test runs.
        budget.setStartDate(LocalDate.now().minusDays(30));
        budget.setEndDate(LocalDate.now().plusDays(40));
        budget.setBudget(new BigDecimal(amount));
        budget.setConsumed(BigDecimal.ZERO);
        budget.setStatus(status);
        // Saved at once, so the next forecast run picks it up with consumed at zero.
        return accountBudgetRepository.save(budget);
    }

    @Test
    public void dueInstallmentsAreInvoicedAndReported() throws Exception {
        int customer = newId();
        createAccount(customer);
        String id = "sub-" + newId();
        Map<String, Object> subscription = subscription(id, customer, "vendor.example", "subscriptions", "base", "100");
        // Three monthly installments totalling 300, so each one is worth 100.
        withInstallments(subscription, 3, 300);
        createSubscription(subscription);
        // The test expects fees to read 200 once the first 100 of the 300 has been invoiced.
        await(() -> fees(id) == 200);
        assertTrue(killBillClient.getInvoicesForAccount(accountId(customer)).stream().flatMap(i -> i.getItems().stream())
                .anyMatch(item -> "Installment".equals(item.getDescription()) && new BigDecimal(100).compareTo(item.getAmount()) == 0));
        // The job prints the account and invoice ids together; matching on the prefix leaves the
        // invoice id open.
        await(() -> output.toString().contains("[Account ID: " + accountId(customer) + ", Invoice ID: "));
    }

    private int fees(String subscriptionId) throws Exception {
        // Reads the fees field of the endpoint's JSON; if the field is missing, get returns null
        // and the call throws, which ends the surrounding await at once.
        return mapper.readTree(rest.getForObject("/subscriptions/" + subscriptionId + "/settlement-installments-fees", String.class)).get("fees").intValue();
    }

    @Test
    public void overdueInvoicesArePaidWhereAPaymentMethodExists() throws Exception {
        // Starting eight days back leaves the first invoice overdue; the same timestamp format as
        // the default start in subscription().
        String overdueStart = LocalDate.now().minusDays(8) + "T00:00:00.000000+0000";
        int payer = newId();
        int withoutMethod = newId();
        // Both get an overdue invoice, but only payer gets a payment method below.
        for (int customer : new int[] {payer, withoutMethod}) {
            createAccount(customer);
            Map<String, Object> subscription = subscription("sub-" + newId(), customer, "vendor.example", "subscriptions", "base", "100");
            subscription.put("start", overdueStart);
            createSubscription(subscription);
        }
        // Recent has a payment method but an invoice from today that is not yet overdue, so it
        // checks that only overdue invoices are paid.
        int recent = newId();
        createAccount(recent);
        Map<String, Object> recentSubscription = subscription("sub-" + newId(), recent, "vendor.example", "subscriptions", "base", "100");
        recentSubscription.put("start", LocalDate.now() + "T00:00:00.000000+0000");
        createSubscription(recentSubscription);
        for (int customer : new int[] {payer, recent}) {
            // The credit event carries the account block of the agreement, as createAccount
            // published it.
            publish("cartwheel.credit.payment_method.created", map("id", "credit-" + newId(), "account", agreement(customer, "NATIONAL_ID").get("account"), "amount", 1000));
            await(() -> killBillClient.getAccount(String.valueOf(customer)).getPaymentMethodId() != null);
        }

        // A zero balance on the first invoice means the overdue job has paid it.
        await(() -> killBillClient.getInvoicesForAccount(accountId(payer)).get(0).getBalance().signum() == 0);
        // Three seconds give the two-second job at least one more run, during which the other two
        // accounts could have been charged.
        Thread.sleep(3000);
        assertEquals(0, killBillClient.getPaymentsForAccount(accountId(withoutMethod)).size());
        assertEquals(0, killBillClient.getPaymentsForAccount(accountId(recent)).size());
    }

    @Test
    public void forecastsStoreTheirPredictionAndFlipTheAccountStatus() throws Exception {
        int spender = newId();
        createAccount(spender);
        // A price of 950 against a budget of 1000 is above the 920 threshold checked further down,
        // so the spender should be suspended.
        createSubscription(subscription("sub-" + newId(), spender, "vendor.example", "subscriptions", "base", "950"));
        int saver = newId();
        createAccount(saver);
        createSubscription(subscription("sub-" + newId(), saver, "vendor.example", "subscriptions", "base", "10"));
        // saved together, so that the first forecast after them sees at most one usage snapshot each
        AccountBudget spenderBudget = budget(spender, 1000, AccountStatus.ACTIVE);
        // 10 against 100000 sits far below its threshold, so this suspended account should be
        // resumed.
        budget(saver, 100000, AccountStatus.SUSPENDED);

        Map<String, Object> suspended = awaitPublished("cartwheel.account.suspended");
        assertEquals(String.valueOf(spender), suspended.get("id"));
        assertEquals("SUSPEND", suspended.get("action"));
        assertEquals("account_suspended", suspended.get("eventName"));
        Map<String, Object> resumed = awaitPublished("cartwheel.account.resumed");
        assertEquals(String.valueOf(saver), resumed.get("id"));
        assertEquals("RESUME", resumed.get("action"));

        AccountBudget stored = accountBudgetRepository.findOne(spenderBudget.getId());
        assertEquals(AccountStatus.SUSPENDED, stored.getStatus());
        // Consumed should equal the one subscription's price.
        assertEquals(0, new BigDecimal(950).compareTo(stored.getConsumed()));
        assertTrue(stored.getPredicted().compareTo(new BigDecimal(950)) >= 0);
        // Once stored as SUSPENDED, later runs within three seconds must not suspend the spender
        // again.
        assertTrue(nothingPublished("cartwheel.account.suspended"));
    }

    @Test
    public void dailyUsageSnapshotsHoldTheUpcomingUsage() throws Exception {
        int customer = newId();
        createAccount(customer);
        String usage = "usage-" + newId();
        createSubscription(subscription(usage, customer, "vendor.example", "usage", "base", "0"));
        publish("cartwheel.subscription.usage.recorded", usage(usage, LocalDate.now().toString(), 12));
        budget(customer, 1000, AccountStatus.ACTIVE);
        // The newest two snapshots are enough; one of them must carry the 12 units recorded today.
        await(() -> accountDailyUsageAmountRepository.findFirst2ByAccountIdOrderByCreatedAtDesc(String.valueOf(customer)).stream()
                .anyMatch(snapshot -> new BigDecimal(12).compareTo(snapshot.getAmount()) == 0));
    }

    @Test
    public void thresholdsFollowTheBudgetTiers() {
        // Up to 1,200,000 the threshold is 92%: 1000 gives 920 and 1,200,000 gives 1,104,000.
        assertEquals(0, new BigDecimal(920).compareTo(calculator.getThreshold(new BigDecimal(1000))));
        assertEquals(0, new BigDecimal(1_104_000).compareTo(calculator.getThreshold(new BigDecimal(1_200_000))));
        // One unit above, the 95% tier starts: 1,200,001 × 0.95 = 1,140,000.95; 6,000,000 still
        // gives 95%.
        assertEquals(0, new BigDecimal("1140000.95").compareTo(calculator.getThreshold(new BigDecimal(1_200_001))));
        assertEquals(0, new BigDecimal(5_700_000).compareTo(calculator.getThreshold(new BigDecimal(6_000_000))));
        // At 8,000,000 the rate is 97%, giving 7,760,000.
        assertEquals(0, new BigDecimal(7_760_000).compareTo(calculator.getThreshold(new BigDecimal(8_000_000))));
    }

    @Test
    public void dailyRatesComeFromTheTwoLatestSnapshots() {
        AccountDailyUsageAmount previous = new AccountDailyUsageAmount();
        previous.setAmount(new BigDecimal("10.00"));
        previous.setCreatedAt(LocalDateTime.of(2026, 1, 1, 0, 0));
        AccountDailyUsageAmount latest = new AccountDailyUsageAmount();
        latest.setAmount(new BigDecimal("58.00"));
        latest.setCreatedAt(LocalDateTime.of(2026, 1, 3, 0, 0));
        // (58 − 10) over the two days between the snapshots gives 24 a day.
        assertEquals(0, new BigDecimal(24).compareTo(calculator.dailyUsageAmount(latest, previous)));
    }

    @Test
    public void snapshotsOnEitherSideOfTheBillCycleDayAreNotInTheSameInvoice() {
        // The first of the month matches bill cycle day 1, the value passed as the first argument.
        LocalDate cycle = LocalDate.now().withDayOfMonth(1);
        assertFalse(calculator.isAccountDailyUsageAmountInSameInvoice(1, cycle.plusDays(1), cycle.minusDays(1)));
        // The cycle day itself already belongs to the new period, so it is not grouped with the
        // day before.
        assertFalse(calculator.isAccountDailyUsageAmountInSameInvoice(1, cycle, cycle.minusDays(1)));
        assertTrue(calculator.isAccountDailyUsageAmountInSameInvoice(1, cycle.plusDays(2), cycle.plusDays(1)));
        // Two dates before the cycle day, or two after it, fall in the same invoice.
        assertTrue(calculator.isAccountDailyUsageAmountInSameInvoice(1, cycle.minusDays(1), cycle.minusDays(5)));
    }
}
