/*
 * Customer record with id, name and identifier strings, each mapped by its field name.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CustomerDto {

    @JsonProperty
    String id;

    @JsonProperty
    String name;

    @JsonProperty
    String identifier;
}
