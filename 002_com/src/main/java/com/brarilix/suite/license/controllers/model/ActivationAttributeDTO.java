/*
 * JSON attribute record holding a name, a plain and a hex value, read-only and mandatory flags, a
 * group name and a nested associated attribute.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ActivationAttributeDTO {

    @JsonProperty
    public String name;
    @JsonProperty
    public String hexValue;
    @JsonProperty
    public String value;
    /**
     * Boxed flags, so either one stays null when the JSON omits it.
     */
    @JsonProperty
    public Boolean readOnly;
    @JsonProperty
    public Boolean mandatory;
    @JsonProperty
    public String groupName;
    @JsonProperty
    public AssociatedAttributeDto associatedAttribute;

}
