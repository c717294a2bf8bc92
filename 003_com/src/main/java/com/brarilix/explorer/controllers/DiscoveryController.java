/*
 * Starts a device discovery scan through POST /discover/start and streams every DeviceDto that the
 * inventory service's discovery Flux emits back to the client as server-sent events; callers need
 * MODULE_DISCOVERY.
 */
package com.brarilix.explorer.controllers;

import com.brarilix.explorer.controllers.model.DeviceDto;
import com.brarilix.explorer.services.impl.DeviceInventoryMgmtServiceImpl;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

@PreAuthorize("hasAuthority('MODULE_DISCOVERY')")
@RestController
@RequestMapping(path="/discover")
public class DiscoveryController {

    /**
     * Injected as the concrete implementation class, not the DeviceInventoryMgmtService interface
     * that DeviceController uses.
     */
    private DeviceInventoryMgmtServiceImpl deviceInventoryMgmtService;

    @Autowired
    public void setDeviceInventoryMgmtService(DeviceInventoryMgmtServiceImpl deviceInventoryMgmtService) {
        this.deviceInventoryMgmtService = deviceInventoryMgmtService;
    }

    @Operation(tags="Discovery", summary="Start scanning", description="Start scanning devices")
    @PostMapping(path="/start", produces=MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<DeviceDto> startScan() {
        // Each emitted device is sent as its own event, so the response stays open until the Flux
        // completes or fails.
        return deviceInventoryMgmtService.performDiscovery();
    }
}
