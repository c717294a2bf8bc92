/*
 * Wraps a list of ActivationProductDTO entries under the JSON key activationProduct.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class ActivationProductsWrapper {


    @JsonProperty
    List<ActivationProductDTO> activationProduct;

}
