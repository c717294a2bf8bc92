/*
 * Outer response object that places an ActivationResponseDto under the JSON key activations.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ActivationResponseWrapper {
    @JsonProperty
    private ActivationResponseDto activations;

}
