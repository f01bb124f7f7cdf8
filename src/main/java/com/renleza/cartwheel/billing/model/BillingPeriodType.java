/*
 * Names the billing period kinds, with no_billing_period for the case where no period applies.
 */
package com.renleza.cartwheel.billing.model;

public enum BillingPeriodType {
    
    monthly,
    quarterly,
    biannual,
    annual,
    no_billing_period;
}
