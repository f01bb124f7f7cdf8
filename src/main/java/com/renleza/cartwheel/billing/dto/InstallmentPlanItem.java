/*
 * One installment of a plan: its amount and whether it has been billed. Extra JSON keys are
 * ignored.
 */
package com.renleza.cartwheel.billing.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstallmentPlanItem {
    private BigDecimal amount;
    private Boolean billed;
}
