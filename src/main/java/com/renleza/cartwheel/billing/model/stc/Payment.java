/*
 * A payment as the STC API answers it, with snake_case keys for the account id and creation time.
 * Other keys are ignored.
 */
package com.renleza.cartwheel.billing.model.stc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import lombok.Data;

/**
 * A payment made through the STC services payments API.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Payment {
    private String id;
    @JsonProperty("account_id")
    private String accountId;
    /**
     * Kept as a BigDecimal so that amounts are read without floating-point rounding.
     */
    private BigDecimal amount;
    private String currency;
    private String status;
    @JsonProperty("created_at")
    private OffsetDateTime createdAt;
}
