/*
 * Pairs a service slug with its billing type, which Jackson binds from billing_type.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Service {
    
    private String slug;
    /**
     * Jackson matches the JSON string to a ServiceType constant name, such as usage_with_plans.
     */
    @JsonProperty("billing_type")
    private ServiceType billingType;
}
