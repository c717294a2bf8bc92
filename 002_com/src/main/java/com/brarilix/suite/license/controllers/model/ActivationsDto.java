/*
 * Activation list with a count. The Java field activationList is read from and written to the JSON
 * key activation.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class ActivationsDto {
    @JsonProperty
    public Integer count;

    @JsonProperty("activation")
    public List<ActivationDto> activationList;
}
