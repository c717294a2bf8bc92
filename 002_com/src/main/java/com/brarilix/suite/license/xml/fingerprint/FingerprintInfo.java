/*
 * Maps a sentinelInfo XML document in which the fingerprint holds one criteria element with a
 * single item, and exposes that item's raw and hash values directly.
 */
package com.brarilix.suite.license.xml.fingerprint;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import lombok.Data;

@Data
@JacksonXmlRootElement(localName = "sentinelInfo")
public class FingerprintInfo {

    /**
     * Excluded from XML binding, so it stays null after deserialization unless set in code.
     */
    @JsonIgnore
    String type;

    /**
     * Unknown elements inside the fingerprint element are skipped instead of failing
     * deserialization.
     */
    @JsonProperty(required = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    protected FingerprintInfo.Fingerprint fingerprint;

    public static class Fingerprint {
        @JsonProperty(required = true)
        protected FingerprintInfo.Criteria criteria;
    }

    public static class Criteria {
        @JsonProperty(required = true)
        protected String name;
        @JsonProperty(required = true)
        protected String selector;
        @JsonProperty(required = true)
        protected String hash;
        @JsonProperty(required = true)
        public FingerprintInfo.Item item;
    }

    @Data
    static class Item {
        @JsonProperty(required = true)
        protected String rawValue;
        @JsonProperty(required = true)
        protected String hashValue;
    }

    /**
     * Follows fingerprint, criteria and item in turn; if any level is absent this throws
     * NullPointerException.
     */
    public String getRawValue() {
        return fingerprint.criteria.item.rawValue;
    }

    /**
     * Same path as getRawValue, returning the item's hash instead.
     */
    public String getHashValue() {
        return fingerprint.criteria.item.hashValue;
    }
}
