/*
 * Billing modes for a service, spelled as the billing_type values they are read from.
 */
package com.renleza.cartwheel.billing.model;

public enum ServiceType {
    subscriptions, usage,
    usage_with_plans
}
