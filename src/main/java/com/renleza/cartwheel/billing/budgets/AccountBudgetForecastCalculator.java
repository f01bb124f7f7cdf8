/*
 * Forecasts, for every stored account budget, the spend up to the deal's end date. It adds three
 * parts: charges already invoiced since the deal start, a Kill Bill dry-run invoice up to the
 * billing cycle day of the end month, and a usage projection from the two newest daily usage
 * snapshots. The forecast and the past charges are written back to the budget, and the forecast is
 * compared with a tiered threshold just below the budget. An active account at or over the
 * threshold is suspended, and a suspended one that falls under it is resumed. Each such change
 * comes back as a CustomerAction.
 */
package com.renleza.cartwheel.billing.budgets;

import com.renleza.cartwheel.billing.config.AccountAction;
import com.renleza.cartwheel.billing.config.AccountStatus;
import com.renleza.cartwheel.billing.dao.AccountBudgetRepository;
import com.renleza.cartwheel.billing.dao.AccountDailyUsageAmountRepository;
import com.renleza.cartwheel.billing.dao.models.AccountBudget;
import com.renleza.cartwheel.billing.dao.models.AccountDailyUsageAmount;
import com.renleza.cartwheel.billing.model.CustomerAction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.KillBillClientException;
import org.killbill.billing.client.model.Account;
import org.killbill.billing.client.model.Invoice;
import org.killbill.billing.client.model.InvoiceDryRun;
import org.killbill.billing.client.model.Invoices;
import org.killbill.billing.invoice.api.DryRunType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountBudgetForecastCalculator {
    @Autowired
    private KillBillClient killBillClient;

    private static final Logger log = LoggerFactory.getLogger(AccountBudgetForecastCalculator.class);
    /**
     * Percentages taken off the budget by getThreshold; a smaller budget gets a wider margin
     * before suspension.
     */
    private static int FIRST_TIER_THRESHOLD_PERCENTAGE = 8;
    private static int SECOND_TIER_THRESHOLD_PERCENTAGE = 5;
    private static int THIRD_TIER_THRESHOLD_PERCENTAGE = 3;

    @Autowired
    AccountBudgetRepository accountBudgetRepository;

    @Autowired
    AccountDailyUsageAmountRepository accountDailyUsageAmountRepository;

    /**
     * Get all future charges from today until the billing cycle day of the end deal month
     */
    private BigDecimal getAllFutureCharges(LocalDate endDealDate, int billingCycleDate, UUID accountId) throws KillBillClientException {
        // Every field but the dry-run type is null; the target date is passed separately to
        // createDryRunInvoice.
        InvoiceDryRun invoiceDryRun = new InvoiceDryRun(DryRunType.TARGET_DATE, null, null, null, null, null, null, null, null, null, null, null);
        // clamp the billing cycle day to the length of the end deal month
        org.joda.time.LocalDate futureDate = new org.joda.time.LocalDate(endDealDate.getYear(), endDealDate.getMonthValue(), Math.min(billingCycleDate, endDealDate.lengthOfMonth()));
        // A target date already in the past means nothing is left to bill, so Kill Bill is not
        // called. For example, an end date last month gives zero.
        if (futureDate.isBefore(new org.joda.time.LocalDate())) {
            return BigDecimal.ZERO;
        }
        Invoice invoice = killBillClient.createDryRunInvoice(accountId, futureDate, invoiceDryRun, "billing service", "", "");
        // The caller turns this null into zero.
        if (invoice == null) {
            return null;
        }
        return invoice.getAmount();
    }

    /**
     * get all charges of invoices with a target date on or after the start deal date
     */
    private BigDecimal getAllPastCharges(LocalDate startDeal, UUID accountId) throws KillBillClientException {
        org.joda.time.LocalDate start = new org.joda.time.LocalDate(startDeal.getYear(), startDeal.getMonthValue(), startDeal.getDayOfMonth());
        Invoices invoices = killBillClient.getInvoicesForAccount(accountId);
        BigDecimal amount = BigDecimal.ZERO;
        for (Invoice invoice : invoices) {
            // The start date counts as well, and there is no upper bound, so every invoice from
            // the deal start onward is summed.
            if (invoice.getTargetDate().isAfter(start) || invoice.getTargetDate().isEqual(start)) {
                amount = amount.add(invoice.getAmount());
            }
        }

        return amount;
    }

    /**
     * estimate the usage amount per day from two usage snapshots
     */
    public BigDecimal dailyUsageAmount(AccountDailyUsageAmount latestAmount, AccountDailyUsageAmount previousAmount) {
        // Assertions only run with -ea; otherwise a drop in amount passes through as a negative
        // rate.
        assert (latestAmount.getAmount().compareTo(previousAmount.getAmount()) >= 0) : "Latest amount should be greater then previous amount";

        BigDecimal dailyUsageAmount = latestAmount.getAmount().subtract(previousAmount.getAmount());
        // Whole hours only, truncated; snapshots under an hour apart give 0, and the divide below
        // then throws ArithmeticException.
        long hourDifferent = previousAmount.getCreatedAt().until(latestAmount.getCreatedAt(), ChronoUnit.HOURS);
        // The quotient keeps the scale of the difference. With scale-0 amounts, 60 over 48 hours
        // rounds 1.25 up to 2, giving 48 a day. With scale-2 amounts it stays 1.25, giving 30.00 a
        // day.
        dailyUsageAmount = dailyUsageAmount.divide(new BigDecimal(hourDifferent), RoundingMode.CEILING);
        dailyUsageAmount = dailyUsageAmount.multiply(new BigDecimal(24));

        return dailyUsageAmount;
    }

    /**
     * check if two usage amount or in the same invoice or not
     */
    public boolean isAccountDailyUsageAmountInSameInvoice(int billCycleDay, LocalDate latestDate, LocalDate previousDate) {
        LocalDate today = LocalDate.now();
        // clamp the bill cycle day to the length of the current month
        int cycleDayOfMonth = Math.min(billCycleDay, today.lengthOfMonth());
        LocalDate billCycleDate;
        // the latest bill cycle date: this month's once it is reached, else last month's
        if (today.getDayOfMonth() >= cycleDayOfMonth) {
            billCycleDate = LocalDate.of(today.getYear(), today.getMonthValue(), cycleDayOfMonth);
        } else {
            billCycleDate = today.minusMonths(1).withDayOfMonth(Math.min(billCycleDay, today.minusMonths(1).lengthOfMonth()));
        }

        // The comparison is strict, so a snapshot dated on the cycle date itself makes this false.
        // Only the latest cycle date is checked, so two dates both before it count as one invoice
        // even if they lie in different earlier periods.
        return (latestDate.isAfter(billCycleDate) && previousDate.isAfter(billCycleDate)) || (latestDate.isBefore(billCycleDate) && previousDate.isBefore(billCycleDate));
    }

    /**
     * get the threshold amount: the budget reduced by a percentage depending on the budget tier
     */
    public BigDecimal getThreshold(BigDecimal budget) {
        int thresholdPercentage;
        // Budgets up to 1,200,000 take 8%, up to 6,000,000 take 5%, and larger ones take 3%. For
        // example, 1,000,000 gives a threshold of 920,000.
        if (budget.compareTo(new BigDecimal(1_200_000)) <= 0) thresholdPercentage = FIRST_TIER_THRESHOLD_PERCENTAGE;
        else if (budget.compareTo(new BigDecimal(6_000_000)) <= 0)
            thresholdPercentage = SECOND_TIER_THRESHOLD_PERCENTAGE;
        else thresholdPercentage = THIRD_TIER_THRESHOLD_PERCENTAGE;

        // Dividing by 100 always terminates, so the exact divide never throws here.
        BigDecimal thresholdLimit = budget.divide(new BigDecimal(100));
        thresholdLimit = thresholdLimit.multiply(new BigDecimal(thresholdPercentage));

        thresholdLimit = budget.subtract(thresholdLimit);

        return thresholdLimit;
    }

    /**
     * Runs the forecast for every budget in the repository, whatever its dates, and returns only
     * accounts whose status changed.
     */
    public List<CustomerAction> isAmountReachedMaxAmount() throws KillBillClientException {
        log.info("Starting calculating max amount");

        List<CustomerAction> customers = new ArrayList<>();

        Iterable<AccountBudget> accountBudgets = accountBudgetRepository.findAll();
        for (AccountBudget accountBudget : accountBudgets) {
            log.info("Found account budgets. searching daily usage amount");
            //get account from killbill
            Account account = killBillClient.getAccount(accountBudget.getAccountId().toString());
            // futureCharge and pastCharges are fetched before the same-invoice check, so Kill Bill
            // is queried even for accounts that are then skipped.
            BigDecimal futureCharge = getAllFutureCharges(accountBudget.getEndDate(), account.getBillCycleDayLocal(), account.getAccountId());
            if (futureCharge == null) {
                futureCharge = BigDecimal.ZERO;
            }
            //get all past charges
            BigDecimal pastCharges = getAllPastCharges(accountBudget.getStartDate(), account.getAccountId());
            BigDecimal totalAmount = BigDecimal.ZERO;
            //get daily usages
            List<AccountDailyUsageAmount> latestDailyUsages = accountDailyUsageAmountRepository.findFirst2ByAccountIdOrderByCreatedAtDesc(accountBudget.getAccountId() + "");
            // With fewer than two snapshots there is no projection, and the forecast is just past
            // plus future charges.
            if (latestDailyUsages.size() == 2) {
                //skip the account when the two usages belong to different invoices
                if (!isAccountDailyUsageAmountInSameInvoice(account.getBillCycleDayLocal(), latestDailyUsages.get(0).getCreatedAt().toLocalDate(), latestDailyUsages.get(1).getCreatedAt().toLocalDate())) {
                    // A skipped account gets no saved prediction and no status change this run.
                    continue;
                }
                BigDecimal dailyUsageAmount = dailyUsageAmount(latestDailyUsages.get(0), latestDailyUsages.get(1));
                //calculate remaining days
                LocalDateTime today = LocalDateTime.now();
                // Whole days, truncated; once the end date has passed this goes negative and
                // lowers the forecast.
                int daysToEndDeal = (int) today.toLocalDate().until(accountBudget.getEndDate(), ChronoUnit.DAYS);
                totalAmount = dailyUsageAmount.multiply(new BigDecimal(daysToEndDeal));
            }

            totalAmount = totalAmount.add(futureCharge);
            totalAmount = totalAmount.add(pastCharges);
            //set the predicted amount
            accountBudget.setPredicted(totalAmount);
            accountBudget.setConsumed(pastCharges);
            accountBudgetRepository.save(accountBudget);

            int compare = totalAmount.compareTo(getThreshold(accountBudget.getBudget()));
            CustomerAction customer = new CustomerAction();
            // The action is keyed by the Kill Bill external key, not by the budget's account id.
            customer.setId(account.getExternalKey());
            // Actions are raised only on a status change, so an account that stays over the
            // threshold is reported once, on the run that suspends it.
            if (compare >= 0 && accountBudget.getStatus() == AccountStatus.ACTIVE) {
                log.info("account: " + account.getExternalKey() + " has reached his max amount.");
                //account reached to the max budget
                accountBudget.setStatus(AccountStatus.SUSPENDED);
                accountBudgetRepository.save(accountBudget);
                customer.setAction(AccountAction.SUSPEND);
                customer.setReason(AccountAction.SUSPEND.reason());
                customers.add(customer);
            } else if (compare < 0 && accountBudget.getStatus() == AccountStatus.SUSPENDED) {
                log.info("account: " + account.getExternalKey() + " has went down his max amount.");
                //account is not reached to the max budget and we must resume it
                accountBudget.setStatus(AccountStatus.ACTIVE);
                accountBudgetRepository.save(accountBudget);
                customer.setAction(AccountAction.RESUME);
                customer.setReason(AccountAction.RESUME.reason());
                customers.add(customer);
            }
        }

        return customers;
    }

}
