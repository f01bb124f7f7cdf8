/*
 * A credit event: its id, the account it belongs to and an amount, read from JSON with unknown
 * keys ignored.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CartwheelCredit {
    private String id;
    private CartwheelAccount account;
    private BigDecimal amount;
}
