/*
 * The answer of a budget calculation: an amount and whether it reached the allowed maximum.
 */
package com.renleza.cartwheel.billing.model;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class Budget {
    private BigDecimal amount;
    private Boolean reachedMaxAmount;
}
