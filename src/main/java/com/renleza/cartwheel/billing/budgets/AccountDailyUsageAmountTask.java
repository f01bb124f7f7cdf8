/*
 * Runs on the cron in unbilled.usage.job.cron and stores one usage snapshot for each budget the
 * repository reports active today. The snapshot is the sum of USAGE items on a Kill Bill
 * upcoming-invoice dry run. AccountBudgetForecastCalculator pairs the two newest of these rows per
 * account to estimate usage per day.
 */
package com.renleza.cartwheel.billing.budgets;

import com.renleza.cartwheel.billing.dao.AccountBudgetRepository;
import com.renleza.cartwheel.billing.dao.AccountDailyUsageAmountRepository;
import com.renleza.cartwheel.billing.dao.models.AccountBudget;
import com.renleza.cartwheel.billing.dao.models.AccountDailyUsageAmount;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.KillBillClientException;
import org.killbill.billing.client.model.Account;
import org.killbill.billing.client.model.Invoice;
import org.killbill.billing.client.model.InvoiceDryRun;
import org.killbill.billing.client.model.InvoiceItem;
import org.killbill.billing.invoice.api.DryRunType;
import org.killbill.billing.invoice.api.InvoiceItemType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AccountDailyUsageAmountTask {
    @Autowired
    private KillBillClient killBillClient;
    private static final Logger log = LoggerFactory.getLogger(AccountDailyUsageAmountTask.class);
    @Autowired
    AccountBudgetRepository accountBudgetRepository;
    @Autowired
    AccountDailyUsageAmountRepository accountDailyUsageAmountRepository;

    @Scheduled(cron = "${unbilled.usage.job.cron}")
    public void calculateDailyUsage() throws KillBillClientException {
        log.info("Starting task to insert daily usage for accounts");
        /**
         * create dry run invoice
         */
        InvoiceDryRun invoiceDryRun = new InvoiceDryRun(DryRunType.UPCOMING_INVOICE, null, null, null, null, null, null, null, null, null, null, null);
        // Taken once before the loop, so every snapshot written in one run shares the same
        // createdAt.
        LocalDateTime today = LocalDateTime.now();
        Iterable<AccountBudget> accountBudgetList = accountBudgetRepository.findActiveBudgets(today.toLocalDate());
        log.info(today.getDayOfMonth() + "");
        for (AccountBudget accountBudget : accountBudgetList) {
            //get Account by external key
            Account account = killBillClient.getAccount(accountBudget.getAccountId().toString());
            BigDecimal amount = BigDecimal.ZERO;
            // UPCOMING_INVOICE needs no target date. When Kill Bill returns no invoice, that
            // account gets no snapshot for this run.
            Invoice invoice = killBillClient.createDryRunInvoice(account.getAccountId(), null, invoiceDryRun, "billing service", "", "");
            if (invoice == null) {
                continue;
            }
            for (InvoiceItem invoiceItem : invoice.getItems()) {
                // valueOf throws IllegalArgumentException on an item type it does not know, which
                // ends the whole run.
                if (InvoiceItemType.valueOf(invoiceItem.getItemType()) == InvoiceItemType.USAGE) {
                    amount = amount.add(invoiceItem.getAmount());
                }
            }
            AccountDailyUsageAmount accountDailyUsageAmount = new AccountDailyUsageAmount();
            // Stored as a string, matching the string lookup
            // findFirst2ByAccountIdOrderByCreatedAtDesc uses.
            accountDailyUsageAmount.setAccountId(accountBudget.getAccountId() + "");
            accountDailyUsageAmount.setCreatedAt(today);
            accountDailyUsageAmount.setAmount(amount);

            accountDailyUsageAmountRepository.save(accountDailyUsageAmount);
        }
    }
}
