/*
 * Models an error body nested under an "errorResponse" key, with a numeric code, a description and
 * a developer message for Jackson to bind.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ErrorResponseWrapperDto {

    @JsonProperty
    ErrorResponseDto errorResponse;

    @Data
    public static class ErrorResponseDto {
        @JsonProperty
        int errorCode;

        @JsonProperty
        String description;

        @JsonProperty
        String developerMessage;
    }
}
