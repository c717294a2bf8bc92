/*
 * Outer request object that nests the activation request under the JSON key bulkActivation.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ActivationRequestWrapper {
    @JsonProperty
    ActivationRequestDto bulkActivation;
}
