/*
 * Copies the bundle external id, tracking id and usage record from the request into a map, and
 * adds fixed audit values for creator, reason and comment; the returned Map is raw.
 */
package com.renleza.cartwheel.billing.kb.transformer;

import com.renleza.cartwheel.billing.model.SubscriptionUsage;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class UsageTransformer {
    public Map toKbUsage(SubscriptionUsage body)  {
        Map<String, Object> subscriptionUsageRecordInfo = new HashMap<>();

        subscriptionUsageRecordInfo.put("bundleExternalId", body.getBundleExternalId());
        subscriptionUsageRecordInfo.put("trackingId", body.getTrackingId());
        subscriptionUsageRecordInfo.put("subscriptionUsageRecord", body.getSubscriptionUsageRecord());
        // These three audit strings are constants, identical on every call.
        subscriptionUsageRecordInfo.put("createdBy", "billing-services");
        subscriptionUsageRecordInfo.put("reason", "new usage record in SDP");
        subscriptionUsageRecordInfo.put("comment", "auto created by camel");

        return subscriptionUsageRecordInfo;
    }

}
