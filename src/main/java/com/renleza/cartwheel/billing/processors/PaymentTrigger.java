/*
 * Walks every account on the billing server and, for each account with at least one payment
 * method, pays all of its invoices once any one of them is seven or more days past its target
 * date. An account costs one payment-methods call, one invoices call and, when it qualifies, one
 * pay-all call. Accounts are handled in the order returned. A client exception on any account ends
 * the walk, so the accounts after it are not charged in that run.
 */
package com.renleza.cartwheel.billing.processors;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.KillBillClientException;
import org.killbill.billing.client.RequestOptions;
import org.killbill.billing.client.model.Account;
import org.killbill.billing.client.model.Accounts;
import org.killbill.billing.client.model.Invoice;
import org.killbill.billing.client.model.Invoices;
import org.killbill.billing.client.model.PaymentMethods;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PaymentTrigger {
    private static final Logger log = LoggerFactory.getLogger(PaymentTrigger.class);
    @Autowired
    private KillBillClient killBillClient;
    /**
     * Age threshold counted from an invoice's target date to today's local date.
     */
    private static final int GRACE_PERIOD_IN_DAYS = 7;

    public void triggerOverduePayments() throws KillBillClientException {
        Accounts accounts = this.killBillClient.getAccounts();
        for (Account account : accounts) {
            PaymentMethods paymentMethods = this.killBillClient.getPaymentMethodsForAccount(account.getAccountId());
            if (paymentMethods.size() > 0) {
                Invoices invoices = this.killBillClient.getInvoicesForAccount(account.getAccountId(), true, true, false, RequestOptions.empty());
                boolean isExceededGracePeriod = false;
                for (Invoice invoice : invoices) {
                    // Example: a target date 7 days before today gives 7, which meets the
                    // threshold, while 6 does not. The first qualifying invoice decides the
                    // account, so the loop breaks there.
                    if (Days.daysBetween(invoice.getTargetDate(), LocalDate.now()).getDays() >= GRACE_PERIOD_IN_DAYS) {
                        isExceededGracePeriod = true;
                        break;
                    }
                }
                if (isExceededGracePeriod) {
                    // This pays every invoice of the account, not only the one that crossed the
                    // threshold.
                    this.killBillClient.payAllInvoices(account.getAccountId(), false, null, "billing services", "pay past overdue invoices", "");
                }
            }
        }

    }
}
