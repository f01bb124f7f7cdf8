/*
 * A premium support record read from JSON, with snake_case dates. Subscription and customer arrive
 * as strings, while the kb.model PremiumSupport body keeps them as integers.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PremiumSupport {
    private Integer id;
    @JsonProperty("start_date")
    private LocalDate startDate;
    @JsonProperty("end_date")
    private LocalDate endDate;
    private PremiumSupportType status;
    private String subscription;
    private String customer;
}
