/*
 * Jackson XML binding for a root element holding one required status child with an integer code
 * and a message; Lombok generates accessors, equals and hashCode.
 */
package com.brarilix.suite.license.xml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import lombok.Data;

@JacksonXmlRootElement(localName = "sentinelInfo")
@Data
public class StatusInfo {
    @JsonProperty(required = true) protected Status status;

    @Data
    public static class Status {
        @JsonProperty(required = true) protected int statusCode;
        @JsonProperty(required = true) protected String statusMessage;
    }
}
