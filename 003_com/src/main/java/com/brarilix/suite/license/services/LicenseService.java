package com.brarilix.suite.license.services;

import com.brarilix.explorer.controllers.model.GenericDto;
import com.brarilix.suite.license.License;
import com.brarilix.suite.license.controllers.OnlineStateDto;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * Service for getting and setting the Brarilix License ID.
 */
public interface LicenseService {

    /**
     * Path prefixes enabled by the licensed modules.
     */
    List<String> getEndpoints();

    License getLicense();

    /**
     * Switches to and returns the built-in license used when none is installed.
     */
    License getExplorerNoLicense();

    /**
     * Online activation by EID; fails when online use is disabled in settings.
     */
    Mono<License> setLicence(String eid);

    /**
     * Delete all installed licenses
     *
     * @return a Mono representing success of the deletion
     */
    Mono<Void> deleteLicense();

    /**
     * Delete the license with the given EID
     *
     * @param eId the license ID
     * @return a Mono representing success of the deletion
     */
    Mono<Void> deleteLicense(String eId);

    /**
     * Get the Soft Hub system fingerprint as string representation
     *
     * @return the Soft Hub system fingerprint
     */
    String getFingerprint();

    /**
     * Get the Soft Hub system fingerprint as XML string
     *
     * @return the Soft Hub system fingerprint
     */
    String getFingerprintAsXML();

    /**
     * Installs a license from a smh-file key
     *
     * @param licenseKey The key as an String
     * @return Mono<License> The installed license
     */
    Mono<License> installLicenseFromKey(String licenseKey);

    /**
     * Gets a Object containing the state of the online requirement for Planner
     *
     * @return isOnline - Returns true if Planner is online
     */
    OnlineStateDto getOnlineState();

    /**
     * Comma-separated product names recommended for the installed license.
     */
    GenericDto<String> getRecommendedLicense();
}
