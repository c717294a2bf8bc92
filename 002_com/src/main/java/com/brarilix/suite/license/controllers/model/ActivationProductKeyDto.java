package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Quantity defaults to 1 when a request omits it; an explicit null replaces it.
 */
@Data
public class ActivationProductKeyDto {

    //Product Key Activation quantity
    @JsonProperty
    Integer activationQuantity = 1;

    //Product Key Id
    @JsonProperty
    String pkId;

    //Product Key Activation comments
    @JsonProperty
    String activationComments;
}
