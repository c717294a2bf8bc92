package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ExpiryDto {

    /**
     * yyyy-MM-dd; absent when the key never expires.
     */
    @JsonProperty
    String endDate;

    @JsonProperty
    Boolean neverExpires;
}
