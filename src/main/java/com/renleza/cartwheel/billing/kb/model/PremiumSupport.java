package com.renleza.cartwheel.billing.kb.model;

import java.time.LocalDate;

import lombok.Data;

/**
 * The body the premium support plugin takes.
 */
@Data
public class PremiumSupport {
    private String id;
    private LocalDate startDate;
    private LocalDate endDate;
    private String status;
    private Integer subscriptionId;
    private Integer customerId;
}
