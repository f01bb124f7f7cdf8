/*
 * Groups a plan, its ordered array of phases and a slug, read from JSON with unknown keys ignored.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlanPrice {
    
    private Plan plan;
    private Phase[] phases;
    private String slug;
    
}
