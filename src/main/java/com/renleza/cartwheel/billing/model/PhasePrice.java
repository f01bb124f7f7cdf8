/*
 * One price of a phase, either recurring or fixed, with its value.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhasePrice {
    private PhasePriceType type;
    private BigDecimal value;

    /**
     * The constants are lower case so that they match the lower-case type values in the JSON by
     * name.
     */
    public enum PhasePriceType {
        recurring, fixed
    }
}
