package com.brarilix.suite.license;

import org.springframework.web.util.UriBuilder;

import reactor.core.publisher.Mono;

/**
 * Component for (installing and receiving) enriched license details.
 */
public interface LicenseProvider {
	
    /**
     * Returns the <b>enriched</b> license details.
     * @return the {@link License}, or <code>null</code>, if no (valid) license available.
     */
    License getLicense();

    /**
     * Connects to the licensing runtime, if not connected yet.
     */
    void initialize();
    
    /**
     * Deletes the license information including signature stored in storage.
     */
    void delete();
    
    /**
     * Deletes the license information including signature stored in storage.
     */
    void delete(String eId);

	/**
	 * The License comes back as a Mono; callers must subscribe or block to get it.
	 */
	Mono<License> addLicense(String xmlLicenseSig);

	/**
	 * Same fingerprint as getFingerprintAsXML, as a plain string rather than XML.
	 */
	String getFingerprint();

	String getFingerprintAsXML();

	/**
	 * Call without Authorization header
	 */
	Mono<License> installLicenseFromKey(String key);

	UriBuilder getBaseUri();
}
