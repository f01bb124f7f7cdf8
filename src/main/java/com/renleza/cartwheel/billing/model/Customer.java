/*
 * A customer id with its site's domain. The nested class carries its own ignore annotation, so
 * unknown keys are skipped at both levels.
 */
package com.renleza.cartwheel.billing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer {
    private String id;
    private Site site;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Site {
        private String domain;
    }
}
