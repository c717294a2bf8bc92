/*
 * Jackson binding for an XML reply whose root holds one required feature element. All ten of its
 * fields are required and kept as plain strings, and Lombok generates their accessors, equals and
 * hashCode.
 */
package com.brarilix.suite.license.xml.feature;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import lombok.Data;

/**
 * Uses the same root local name as StatusInfo; ignoreUnknown covers only elements beside feature,
 * since Feature carries no such annotation.
 */
@JacksonXmlRootElement(localName = "sentinelInfo")
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class FeatureInfo {
    @JsonProperty(required = true) protected Feature feature;

    @Data
    public static class Feature {
        @JsonProperty(required = true) protected String featureName;
        @JsonProperty(required = true) protected String featureVersion;
        @JsonProperty(required = true) protected String siteLicenseInfo;
        @JsonProperty(required = true) protected String vendorInfo;
        @JsonProperty(required = true) protected String clLockInfo;
        @JsonProperty(required = true) protected String serverLockingInfo;
        @JsonProperty(required = true) protected String commutedFromServer;
        @JsonProperty(required = true) protected String plainVendorInfo;
        @JsonProperty(required = true) protected String eid;
        @JsonProperty(required = true) protected String aid;
    }
}
