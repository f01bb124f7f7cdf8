/*
 * Holds a deal's catalog and its account as untyped JSON trees. Other top-level keys are ignored
 * when reading.
 */
package com.renleza.cartwheel.billing.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DealCatalog {
    private JsonNode catalog;
    private JsonNode account;
}
