/*
 * Plain data holder bound by Jackson: the JSON keys id, transaction_id and
 * subscription_usage_record fill the three fields, Lombok generates accessors, and any other JSON
 * keys are skipped.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renleza.cartwheel.billing.kb.model.SubscriptionUsageRecord;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionUsage {
    @JsonProperty("id")
    private String bundleExternalId;
    @JsonProperty("transaction_id")
    private String trackingId;
    @JsonProperty("subscription_usage_record")
    private SubscriptionUsageRecord subscriptionUsageRecord;
}
