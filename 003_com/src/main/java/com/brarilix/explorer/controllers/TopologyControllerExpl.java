/*
 * Drives topology discovery over HTTP under /topology, guarded by the MODULE_TOPOLOGY_DISCOVERY
 * authority, and delegates each handler to TopologyMgmtServiceExpl. Starting returns the service's
 * Flux of discovery events as a server-sent event stream. Cancelling and exporting return the
 * service's Mono<Void>. The result endpoint wraps the current topology snapshot. All four handlers
 * declare text/event-stream as their produced type, including those that emit at most one value.
 */
package com.brarilix.explorer.controllers;

import com.brarilix.explorer.controllers.model.TopologyContentDto;
import com.brarilix.explorer.controllers.model.TopologyEventDto;
import com.brarilix.explorer.services.TopologyMgmtServiceExpl;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@PreAuthorize("hasAuthority('MODULE_TOPOLOGY_DISCOVERY')")
@RestController
@RequestMapping("/topology")
public class TopologyControllerExpl {

    /**
     * Injected through the setter below, so it stays null until Spring calls it.
     */
    private TopologyMgmtServiceExpl topologyMgmtServiceExpl;

    @Autowired
    public void setTopologyMgmtServiceExpl(TopologyMgmtServiceExpl topologyMgmtServiceExpl) {
        this.topologyMgmtServiceExpl = topologyMgmtServiceExpl;
    }

    @Operation(
            tags = "Topology",
            summary = "Start topology discovery",
            description = "Start discovery topology of configured devices"
    )
    @PostMapping(path = "/start", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<TopologyEventDto> startTopologyDiscovery() {
        // Events reach the client as the service's Flux emits them, so the response stays open
        // until that Flux completes or fails.
        return topologyMgmtServiceExpl.startTopologyDiscovery();
    }

    @Operation(
            tags = "Topology",
            summary = "Cancel topology discovery",
            description = "Start discovery topology of configured devices"
    )
    @PostMapping(path = "/cancel", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Mono<Void> cancelTopologyDiscovery() {
        // Completes with no body; the outcome is signalled only by how the service's Mono
        // terminates.
        return topologyMgmtServiceExpl.cancelTopologyDiscovery();
    }

    @Operation(
            tags = "Topology",
            summary = "Retrieve topology",
            description = "Retrieve current state of topology"
    )
    @GetMapping(path = "/result", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Mono<TopologyContentDto> getTopology() {
        // getTopology runs when the handler is invoked, so the snapshot reflects the state at
        // request time rather than at subscription.
        return Mono.just(topologyMgmtServiceExpl.getTopology());
    }

    @Operation(
            tags = "Topology",
            summary = "Export topology to Planner",
            description = "Export/push topology to Planner"
    )
    @PostMapping(path = "/exportToPlanner", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Mono<Void> exportTopologyToPlanner() {
        // Also returns no body; success or failure shows only through how the service's Mono
        // terminates.
        return topologyMgmtServiceExpl.exportTopologyToPlanner();
    }
}
