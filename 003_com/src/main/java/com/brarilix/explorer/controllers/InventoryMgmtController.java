/*
 * Serves the /management endpoints that control automatic trust of devices, guarded by the
 * MODULE_DISCOVERY authority. The POST body is validated through @Valid before
 * DeviceInventoryMgmtService.trustDevices runs. The service's Flux of devices is gathered into one
 * list, so the response is a single JSON array. The GET endpoint reads the current setting
 * synchronously and wraps it in a Mono.
 */
package com.brarilix.explorer.controllers;

import com.brarilix.explorer.controllers.model.DeviceDto;
import com.brarilix.explorer.controllers.model.TrustDevicesDto;
import com.brarilix.explorer.services.DeviceInventoryMgmtService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@PreAuthorize("hasAuthority('MODULE_DISCOVERY')")
@RequestMapping("/management")
public class InventoryMgmtController {

    private DeviceInventoryMgmtService deviceInventoryMgmtService;

    public InventoryMgmtController(DeviceInventoryMgmtService deviceInventoryMgmtService) {
        this.deviceInventoryMgmtService = deviceInventoryMgmtService;
    }

    @Operation(
            tags = "Management",
            summary = "Automatically trust devices",
            description = "Accept self-signed certificates or unencrypted connections"
    )
    @PostMapping(path = "/trust-devices")
    public Mono<List<DeviceDto>> trustDevices(@RequestBody @Valid TrustDevicesDto trustDevicesDto) {
        // collectList emits only after the service's Flux completes; an empty Flux yields an empty
        // list, and an error in the Flux fails the whole request.
        return deviceInventoryMgmtService.trustDevices(trustDevicesDto).collectList();
    }

    @Operation(
            tags = "Management",
            summary = "Retrieve trust devices settings",
            description = "Retrieve accept self-signed certificates settings"
    )
    @GetMapping(path = "/trust-devices/get")
    public Mono<Boolean> getTrustDevices() {
        // getTrustDevices runs when the handler is invoked, not on subscription, because Mono.just
        // receives an already computed value.
        return Mono.just(deviceInventoryMgmtService.getTrustDevices());
    }

}
