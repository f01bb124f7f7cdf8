/*
 * One pricing phase of a plan: its type, its billing period and the prices charged during it.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Phase {
    private PhaseType type;
    private BillingPeriodType billing_period;
    private PhasePrice[] prices;
}
