/*
 * Maps a sentinelInfo XML document that carries one lock code, given as a selector and its value,
 * with Lombok generating the accessors.
 */
package com.brarilix.suite.license.xml.lockcode;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import lombok.Data;

@Data
@JacksonXmlRootElement(localName = "sentinelInfo")
public class LockCodeInfo {

    @JsonProperty(required = true)
    protected LockCodeInfo.LockCode lockCode;

    @Data
    public static class LockCode {
        @JsonProperty(required = true)
        protected String selector;
        @JsonProperty(required = true)
        protected String value;
    }

}
