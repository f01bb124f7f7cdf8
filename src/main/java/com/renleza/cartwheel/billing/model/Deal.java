/*
 * A deal read from JSON: its customer, its start and end dates, and a cap. Snake_case keys are
 * mapped onto the camelCase fields.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Deal {
    private Integer id;
    private Integer customer;
    @JsonProperty("start_date")
    private LocalDate startDate;
    @JsonProperty("end_date")
    private LocalDate endDate;
    /**
     * This may be absent. RoutesTest shows that a deal without max_amount stores no budget.
     */
    @JsonProperty("max_amount")
    private BigDecimal maxAmount;
}
