/*
 * Outer object that places an ActivationsDto under the JSON key activations.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ActivationsWrapper {
    @JsonProperty("activations")
    private ActivationsDto activations;
}
