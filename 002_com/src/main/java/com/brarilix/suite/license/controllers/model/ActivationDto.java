/*
 * Activation record in which every field is bound to an explicit JSON key, with ids held as UUIDs
 * and dates kept as strings.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import lombok.Data;

@Data
public class ActivationDto {

    @JsonProperty("id")
    private UUID id;
    @JsonProperty("creationId")
    private String creationDate;
    @JsonProperty("lastModifiedDate")
    private String lastModifiedDate;
    @JsonProperty("aId")
    private UUID aId;
    @JsonProperty("externalId")
    private UUID externalId;
    @JsonProperty("quantity")
    private Integer quantity;
    @JsonProperty("state")
    private String state;
}
