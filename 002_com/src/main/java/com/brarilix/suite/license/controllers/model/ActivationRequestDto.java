/*
 * Body of a bulk activation request. It holds the activator's email and a notification flag, plus
 * wrappers for activatees, product keys and attributes, each under its field name.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ActivationRequestDto {

    @JsonProperty
    public Boolean sendNotification;

    @JsonProperty
    public String activatorEmailId;

    @JsonProperty
    public ActivateesWrapperDto activatees;

    @JsonProperty
    public ActivationProductKeysWrapperDto activationProductKeys;

    @JsonProperty
    public ActivationAttributeWrapper activationAttributes;
}
