/*
 * Holds a subscription commitment's id and fees; Lombok generates accessors, and unknown JSON
 * fields are ignored when deserialising.
 */
package com.renleza.cartwheel.billing.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionCommitmentInfo {
    private String id;
    private BigDecimal fees;
}
