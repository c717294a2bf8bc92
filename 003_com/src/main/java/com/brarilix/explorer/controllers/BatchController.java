/*
 * Exposes two batch configuration operations, initial password and initial IPv4 address, as POST
 * endpoints that hand the request body to the batch service and stream back its per-unit results
 * as server-sent events. Both endpoints require the MODULE_CONFIGURATION authority, which is set
 * once at class level.
 */
package com.brarilix.explorer.controllers;

import com.brarilix.explorer.controllers.model.BatchDto;
import com.brarilix.explorer.controllers.model.BatchUnitResultDto;
import com.brarilix.explorer.services.BatchMgmtService;

import io.swagger.v3.oas.annotations.Operation;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

@Slf4j
@RestController
@PreAuthorize("hasAuthority('MODULE_CONFIGURATION')")
@RequestMapping(path="/batch")
public class BatchController {

    /**
     * Injected into the field by Spring; it is the only collaborator, and both endpoints just
     * forward to it.
     */
    @Autowired
    BatchMgmtService batchMgmtService;

    @Operation(tags="Batch Operations ", summary="Configure Initial Password Batch Operation",
            description="Batch Operation for configuring initial password for device")
    @PostMapping(path="/configure/initial-password", produces=MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<BatchUnitResultDto> batchFpc(@RequestBody BatchDto batchDto) {
        // With text/event-stream, each BatchUnitResultDto the Flux emits is written as its own
        // event, so clients can read results before the whole batch finishes.
        return batchMgmtService.batchFpc(batchDto);
    }

    @Operation(tags="Batch Operations ", summary="Configure Initial IPv4 Address Batch Operation",
            description="Batch Operation for configuring initial IPv4 address for device")
    @PostMapping(path="/configure/ipv4", produces=MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<BatchUnitResultDto> batchSetIpv4(@RequestBody BatchDto batchDto) {
        return batchMgmtService.batchSetIpv4(batchDto);
    }
}
