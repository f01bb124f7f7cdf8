package com.renleza.cartwheel.billing.kb.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Kill Bill's usage record, read from the usage message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionUsageRecord extends org.killbill.billing.client.model.SubscriptionUsageRecord {
}
