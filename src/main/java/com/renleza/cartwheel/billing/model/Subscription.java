/*
 * Maps a subscription JSON record onto nested billing objects and three timestamps. The start,
 * canceled_at and commitment_end_date strings pass through explicit setters that parse them into
 * Joda DateTime; because those methods exist, Lombok does not generate its own setters for them.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subscription {
    private String id;
    private Customer customer;
    private Service service;
    /**
     * Unannotated, so the JSON key is plan_price itself.
     */
    private PlanPrice plan_price;

    private DateTime start;

    @JsonProperty("override_price")
    private BigDecimal overridePrice;
    @JsonProperty("override_fixed_price")
    private BigDecimal overrideFixedPrice;
    @JsonProperty("base_subscription")
    private String baseSubscription;
    @JsonProperty("canceled_at")
    private DateTime canceledAt;
    @JsonProperty("price_list")
    private PriceList priceList;
    @JsonProperty("installment_plan")
    private InstallmentPlan[] installmentPlans;

    
    @JsonProperty("commitment_end_date")
    private DateTime commitmentEndDate;
    @JsonProperty("installments_settlement")
    private Boolean installmentsSettlement;

    public void setStart(String start) {
        // Null or empty input leaves start unchanged.
        if(start != null && !start.isEmpty()) {
            // Throws IllegalArgumentException on a mismatched string; DateTime keeps milliseconds,
            // so fraction digits past the third are dropped.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
            this.start = formatter.parseDateTime(start);
        } 
    }
    
    public void setCanceledAt(String canceledAt) {
        // Only null is skipped here; an empty string reaches the parser and throws.
        if(canceledAt != null) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
            this.canceledAt = formatter.parseDateTime(canceledAt);
        } 
    }
    
    public void setCommitmentEndDate(String commitmentEndDate) {
        // Same null-only guard; null keeps any earlier value.
        if(commitmentEndDate != null) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
            this.commitmentEndDate = formatter.parseDateTime(commitmentEndDate);
        }
    }
    
}
