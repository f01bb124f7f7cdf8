/*
 * A payment method read from JSON: its owning account, status, type, free-form string details and
 * creation time. Unknown keys are ignored.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentMethod {
    private String id;
    @JsonProperty("account_id")
    private String accountId;
    private Status status;
    private String type;
    private Map<String, String> details;
    @JsonProperty("created_at")
    private OffsetDateTime createdAt;

    /**
     * Jackson matches enum constants by exact name by default. This is why the constants keep the
     * capitalised Active and Inactive spelling that the suspension messages send.
     */
    public enum Status {
        Active, Inactive
    }
}
