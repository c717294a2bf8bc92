/*
 * Puts one entitlement under an "entitlement" JSON key for Jackson binding.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class EntitlementDetailsWrapper {
    @JsonProperty
    private EntitlementDetailsDto entitlement;
}
