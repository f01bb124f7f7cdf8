/*
 * A plain holder for one invoice line. It keeps the line's type, its description, its amount in
 * its currency, and the period it covers as Joda dates.
 */
package com.renleza.cartwheel.billing.kb.model;

import java.math.BigDecimal;

import lombok.Data;

import org.joda.time.LocalDate;

/**
 * An item of a {@link KBInvoice}.
 */
@Data
public class KBItem {
    private String id;
    private String invoiceId;
    private String subscriptionId;
    private String itemType;
    private String description;
    private BigDecimal amount;
    private String currency;
    private LocalDate startDate;
    private LocalDate endDate;
}
