/*
 * Lets clients list, refresh and select the host network interfaces, all under /network-interfaces
 * and the MODULE_DISCOVERY authority. Listing reads the service's current list synchronously.
 * Refresh delegates to the service's reactive update. Selection hands the service a list of DTOs
 * whose elements carry @Valid. The class-level @Validated turns on Spring method validation for
 * that element-level constraint.
 */
package com.brarilix.explorer.controllers;

import com.brarilix.explorer.controllers.model.NetworkInterfaceDto;
import com.brarilix.explorer.services.NetworkInterfaceMgmtService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Validated
@PreAuthorize("hasAuthority('MODULE_DISCOVERY')")
@RestController
@RequestMapping("/network-interfaces")
public class NetworkInterfaceController {

    /**
     * Field injection means the service is set by Spring after construction, so the controller
     * cannot work outside the container.
     */
    @Autowired
    private NetworkInterfaceMgmtService networkInterfaceMgmtService;

    @Operation(
            tags = "Network Interfaces",
            summary = "Retrieve all network interfaces",
            description = "Retrieve all network interfaces; those enabled are selected"
    )
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public Mono<List<NetworkInterfaceDto>> getNetworkInterfaces() {
        // The list is fetched when the handler runs, not on subscribe, because Mono.just wraps a
        // value that has already been returned.
        return Mono.just(networkInterfaceMgmtService.getNetworkInterfaces());
    }

    @Operation(
            tags = "Network Interfaces",
            summary = "Update all network interfaces",
            description = "Update all network interfaces; triggered by a reload"
    )
    @PostMapping(path = "/update", produces = MediaType.APPLICATION_JSON_VALUE)
    public Mono<List<NetworkInterfaceDto>> updateNetworkInterfaces() {
        return networkInterfaceMgmtService.updateNetworkInterfaces();
    }

    @Operation(
            tags = "Network Interfaces",
            summary = "Select network interfaces",
            description = "Apply selection of network interfaces; preserve user selection"
    )
    @PutMapping(path = "/select", produces = MediaType.APPLICATION_JSON_VALUE)
    public Mono<Void> applySelection(@RequestBody List<@Valid NetworkInterfaceDto> networkInterfaceDtoList) {
        // The call runs synchronously and any return value is ignored. The empty Mono only
        // completes the response after the call has finished, so an exception thrown here escapes
        // the handler directly rather than flowing through the reactive chain.
        networkInterfaceMgmtService.applySelection(networkInterfaceDtoList);
        return Mono.empty();
    }

}
