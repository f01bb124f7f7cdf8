/*
 * Carries an account id and card token, holder, number and expiry, each bound from a snake_case
 * JSON key, with Lombok accessors and unknown keys ignored.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class STSPaymentMethod {

    @JsonProperty("account_id")
    private String accountId;
    @JsonProperty("cc_token")
    private String ccToken;
    @JsonProperty("cc_holder_name")
    private String ccHolderName;
    @JsonProperty("cc_card_number")
    private String ccCardNumber;
    /**
     * Kept as the raw string; nothing here parses it into a date.
     */
    @JsonProperty("cc_exp_date")
    private String ccExpDate;
}
