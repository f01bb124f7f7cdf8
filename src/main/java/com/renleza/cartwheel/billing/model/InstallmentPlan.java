/*
 * Holds an installment duration and full price bound from JSON, with Lombok generating accessors
 * and unknown JSON keys ignored rather than failing.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstallmentPlan {
    private int duration;
    /**
     * Mapped from the snake_case key; duration needs no mapping because its field name already
     * matches the JSON key.
     */
    @JsonProperty("full_price")
    private BigDecimal fullPrice;
}
