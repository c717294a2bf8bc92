/*
 * Product as Jackson maps it, holding only its name and version.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ProductDto {

    @JsonProperty
    NameVersionDTO nameVersion;
}
