/*
 * Asks the extended billing client to invoice all installments that are due, then writes one log
 * line listing each account with the invoice it received. The client returns a map of account ID
 * to invoice ID, and a KillBillClientException from it propagates to the caller.
 */
package com.renleza.cartwheel.billing.processors;

import com.renleza.cartwheel.billing.client.ExtendedKillBillClient;

import java.util.Map;

import org.killbill.billing.client.KillBillClientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstallmentDueInvoicingTrigger {
    private static final Logger log = LoggerFactory.getLogger(InstallmentDueInvoicingTrigger.class);
    @Autowired
    private ExtendedKillBillClient extendedKillBillClient;

    public void doTrigger() throws KillBillClientException {
        log.info("Triggering due installments invoicing...");
        Map<String, String> resultedInvoices =
                extendedKillBillClient.triggerDueInstallmentInvoicing();
        StringBuffer report = new StringBuffer();
        // Each entry adds "[Account ID: a, Invoice ID: i] ", so two accounts give two bracketed
        // pairs on one line, and an empty map logs an empty report.
        resultedInvoices.forEach((accountId, invoiceId) -> {
            report.append("[Account ID: ").append(accountId).append(", Invoice ID: ").append(invoiceId).append("] ");
        });
        log.info("Finished triggering due installments invoicing, report: \n" + report.toString());
    }
}
