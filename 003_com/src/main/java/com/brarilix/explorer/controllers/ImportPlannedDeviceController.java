/*
 * Exposes read-only HTTP endpoints under /planned-devices that pass planned-device data straight
 * through from ImportPlannedDeviceMgmtService, with no transformation in the controller. Every
 * endpoint requires the MODULE_TEMPLATE authority, declared once at class level. The list endpoint
 * returns the service's Mono of DTOs as JSON, and the per-id endpoint returns that device's
 * configuration as a single String.
 */
package com.brarilix.explorer.controllers;

import com.brarilix.explorer.controllers.model.PlannedDeviceInfoDto;
import com.brarilix.explorer.services.ImportPlannedDeviceMgmtService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@PreAuthorize("hasAuthority('MODULE_TEMPLATE')")
@RequestMapping("/planned-devices")

@Slf4j
public class ImportPlannedDeviceController {

    /**
     * Set through the setter below rather than the constructor, so it stays null until Spring
     * injects it; an instance built by hand without calling the setter throws NullPointerException
     * from either endpoint.
     */
    private ImportPlannedDeviceMgmtService importPlannedDeviceMgmtService;

    @Autowired
    public void setImportPlannedDeviceMgmtService(ImportPlannedDeviceMgmtService importPlannedDeviceMgmtService) {
        this.importPlannedDeviceMgmtService = importPlannedDeviceMgmtService;
    }

    @Operation(
            tags = "Planned devices",
            summary = "Retrieve all planned devices"
    )
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public Mono<List<PlannedDeviceInfoDto>> getPlannedDevices() {
        return importPlannedDeviceMgmtService.getPlannedDevices();
    }

    @Operation(
            tags = "Planned devices",
            summary = "Get config for a planned device identified by its id"
    )
    @GetMapping(path = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public Mono<String> getPlannedDeviceConfig(@PathVariable("id") UUID id) {
        // Spring converts the id path segment to a UUID before this runs, so a malformed id never
        // reaches the service.
        return importPlannedDeviceMgmtService.getPlannedDeviceConfiguration(id);
    }
}
