/*
 * An account read from JSON, with unknown keys ignored.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CartwheelAccount {
    private Integer id;
    private String name;
    private String currency;
    private String email;
    private String mobile_no;
    private String country;
    /**
     * Only this field is mapped explicitly. The other snake_case fields take their JSON keys from
     * their own names, so renaming them changes the keys that are read.
     */
    @JsonProperty("bill_cycle_day")
    private Integer billCycleDay;
    private String customer_id_type;
    private String customer_number;
    private String customer_id;
}
