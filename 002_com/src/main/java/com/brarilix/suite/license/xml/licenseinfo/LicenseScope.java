package com.brarilix.suite.license.xml.licenseinfo;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import lombok.Data;

/**
 * Scope of a license-info query: the one license at the given index.
 */
@Data
@JacksonXmlRootElement(localName = "sentinelScope")
public class LicenseScope {

    protected LicenseScope.Feature feature = new LicenseScope.Feature();

    @Data
    public static class Feature {
        @JacksonXmlProperty(isAttribute = true)
        protected int index;
    }
}
