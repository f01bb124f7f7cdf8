/*
 * A plan known by its slug and type. Unknown JSON keys are ignored.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Plan {
    private String slug;
    private PlanType type;
}
