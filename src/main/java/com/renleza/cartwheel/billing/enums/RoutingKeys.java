/*
 * Names the broker routing keys used for billing and Kill Bill events, each constant wrapping its
 * literal key string.
 */
package com.renleza.cartwheel.billing.enums;

public enum RoutingKeys {

    SUBSCRIPTION_INSTALLMENTS_SETTLEMENT("billing.subscriptions.installments_settlement"),
    SUBSCRIPTION_COMMITMENT_CHARGE("billing.subscriptions.commitment_charge"),
    KILLBILL_CATALOG_UPDATE("billing.killbill.catalog.update"),
    KILLBILL_DEAL_CATALOG_UPDATE("billing.killbill.deal.catalog.update"),
    CARTWHEEL_DEAL_KILLBILL_SUBSCRIPTIONS_ACTIVATED("cartwheel.deal.killbill.subscriptions.created");

    /**
     * Routing key
     */
    private final String key;
    /**
     * Enum constructor
     *
     * @param key The routing key
     */
    RoutingKeys(String key) {
        this.key = key;
    }

    /**
     * Returns the raw key so a constant can be used wherever a routing key string is needed; for
     * example SUBSCRIPTION_COMMITMENT_CHARGE yields "billing.subscriptions.commitment_charge".
     */
    @Override
    public String toString() {
        return key;
    }
}
