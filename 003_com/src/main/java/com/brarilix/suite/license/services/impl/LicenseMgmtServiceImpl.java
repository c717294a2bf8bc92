/*
 * Controller-facing facade over LicenseService that returns licenses as LicenseDto through the
 * injected mapper. getLicense converts synchronously, while setLicense validates the ID first and
 * then maps the asynchronous activation result.
 */
package com.brarilix.suite.license.services.impl;

import com.brarilix.planner.controllers.model.ConstraintViolation;
import com.brarilix.suite.license.controllers.LicenseDto;
import com.brarilix.suite.license.controllers.LicenseMapper;
import com.brarilix.suite.license.services.LicenseMgmtService;
import com.brarilix.suite.license.services.LicenseService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Service for getting and setting the Planner License ID.
 */
@Service
public class LicenseMgmtServiceImpl implements LicenseMgmtService {

    @Autowired
    private LicenseService service;

    @Autowired
    private LicenseMapper mapper;

    @Override
    public LicenseDto getLicense() {
        return mapper.toLicenseDto(service.getLicense());
    }

    @Override
    public Mono<LicenseDto> setLicense(final String id) {
        // Null, empty and whitespace-only IDs are all rejected, and the exception is thrown at
        // call time rather than returned as an error Mono.
        if (StringUtils.isAllBlank(id)) {
            throw new ConstraintViolation(
                    id,
                    "license.id.empty",
                    "The License ID may not be empty"
            );
        }

        // The mapper runs only when the activation Mono emits a license.
        return service.setLicence(id).map(mapper::toLicenseDto);
    }
}
