/*
 * Activation response holding a count and a list of ActivationDetails under the JSON key
 * activation.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class ActivationResponseDto {

    @JsonProperty
    private Integer count;

    @JsonProperty
    private List<ActivationDetails> activation;
}
