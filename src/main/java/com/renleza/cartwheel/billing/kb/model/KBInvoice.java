/*
 * Holds one invoice's data: its items, dates, number, balance, account and payments, and a
 * breakdown of paid, charged, credited and refunded amounts. Lombok @Data generates the accessors,
 * equals, hashCode and toString.
 */
package com.renleza.cartwheel.billing.kb.model;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

import org.joda.time.LocalDate;
import org.killbill.billing.client.model.InvoicePayments;

@Data
public class KBInvoice {
    private List<KBItem> invoiceItems;
    private BigDecimal amount;
    private String currency;
    private String id;
    /**
     * These dates use Joda-Time's LocalDate rather than java.time.
     */
    private LocalDate invoiceDate;
    private LocalDate targetDate;
    private String invoiceNumber;
    private BigDecimal balance;
    private String accountId;

    /**
     * Bundle keys and credits are kept untyped, so readers must cast them to use them.
     */
    private Object bundleKeys;
    private Object credits;
    private int numberOfItems;

    /**
     * Payments use the Kill Bill client library's model type directly.
     */
    private InvoicePayments payments;

    private BigDecimal paidAmount;
    private BigDecimal originalChargedAmount;
    private BigDecimal chargedAmount;
    private BigDecimal creditedAmount;
    private BigDecimal refundedAmount;


}
