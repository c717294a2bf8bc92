/*
 * Wraps product keys under the JSON property productKey; the list stays null if absent.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class ProductKeyWrapperDto {
    @JsonProperty
    public List<ProductKeyDto> productKey;
}
