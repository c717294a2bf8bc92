/*
 * Models a sentinelScope XML document: a lock selector plus an optional fingerprint whose criteria
 * each list hashes and raw/hash item pairs. The fingerprint's type, version and checksum are
 * written as XML attributes, not child elements. The list getters create an empty list when the
 * field is null, so callers can add entries directly without a null check.
 */
package com.brarilix.suite.license.xml.lockcode;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JacksonXmlRootElement(localName = "sentinelScope")
public class LockCodeScope {
    @JsonProperty(required = true)
    protected String lockSelector;
    /**
     * Left out of serialized output when null, so a scope with only a selector produces no
     * fingerprint element.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected LockCodeScope.Fingerprint fingerprint;

    public static class Fingerprint {
        @JsonProperty(required = true)
        protected List<LockCodeScope.Fingerprint.Criteria> criteria;
        @JacksonXmlProperty(isAttribute = true)
        protected String type;
        @JacksonXmlProperty(isAttribute = true)
        protected Float version;
        @JacksonXmlProperty(isAttribute = true)
        protected String checksum;

        /**
         * Creates and stores the list on first use, so the returned list is the live field and
         * additions made through it are kept.
         */
        public List<LockCodeScope.Fingerprint.Criteria> getCriteria() {
            if (criteria == null) {
                criteria = new ArrayList<>();
            }
            return criteria;
        }

        public static class Criteria {
            @JsonProperty(required = true)
            protected String name;
            @JsonProperty(required = true)
            protected String selector;
            @JsonProperty(required = true)
            protected List<String> hash;
            @JsonProperty(required = true)
            protected List<LockCodeScope.Fingerprint.Criteria.Item> item;

            /**
             * Same lazy creation as the criteria list; repeated calls return the same list object.
             */
            public List<String> getHash() {
                if (hash == null) {
                    hash = new ArrayList<>();
                }
                return hash;
            }

            public List<LockCodeScope.Fingerprint.Criteria.Item> getItem() {
                if (item == null) {
                    item = new ArrayList<>();
                }
                return item;
            }

            public static class Item {
                @JsonProperty(required = true)
                protected String rawValue;
                @JsonProperty(required = true)
                protected String hashValue;
            }

        }

    }

}
