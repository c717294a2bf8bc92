package com.brarilix.suite.license.services;

import com.brarilix.suite.license.controllers.LicenseDto;

import reactor.core.publisher.Mono;

/**
 * Service for getting and setting the Planner License ID.
 */
public interface LicenseMgmtService {

    /**
     * Installed license mapped to a DTO.
     */
    LicenseDto getLicense();

    /**
     * Activates the given ID and emits the mapped license.
     */
    Mono<LicenseDto> setLicense(String id);
}
