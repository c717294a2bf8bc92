package com.brarilix.explorer.services;

import com.brarilix.explorer.model.TopologyContent;
import com.brarilix.explorer.model.TopologyEvent;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Contract for discovering, reading and exporting the device topology.
 * isTopologyDiscoveryInProgress returning true means a new startTopologyDiscovery attempt would
 * fail.
 */
public interface TopologyServiceExpl {

    /**
     * Fixed string tokens for discovery outcomes and progress. As interface fields they are
     * implicitly public static final, so every implementation shares these exact values.
     */
    String TOPOLOGY_DISCOVERY_ALREADY_IN_PROGRESS_TOKEN = "TOPOLOGY_DISCOVERY_ALREADY_IN_PROGRESS";
    String TOPOLOGY_DISCOVERY_CANCEL_FORBIDDEN_TOKEN = "TOPOLOGY_DISCOVERY_CANCEL_FORBIDDEN";
    String TOPOLOGY_DISCOVERY_STARTED_TOKEN = "TOPOLOGY_DISCOVERY_STARTED";
    String TOPOLOGY_DISCOVERY_CANCELED_TOKEN = "TOPOLOGY_DISCOVERY_CANCELED";
    String TOPOLOGY_DISCOVERY_COMPLETED_TOKEN = "TOPOLOGY_DISCOVERY_COMPLETED";
    String TOPOLOGY_DISCOVERY_IN_PROGRESS_TOKEN = "TOPOLOGY_DISCOVERY_IN_PROGRESS";

    /**
     * Discover connections between devices.
     * Return a progress indicator and the topology as an event stream.
     */
    Flux<TopologyEvent> startTopologyDiscovery();

    /**
     * Cancel the ongoing topology discovery as an asynchronous {@link Mono}.
     */
    Mono<Void> cancelTopologyDiscovery();

    /**
     * Determine whether there is ongoing topology discovery.
     * @return {@code true} if an attempt to start topology discovery would fail
     */
    boolean isTopologyDiscoveryInProgress();

    /**
     * Fetch the latest topology.
     * @return topology describing the latest known status of the network
     */
    TopologyContent getTopology();

    /**
     * Export the latest topology to the planner.
     * @return an asynchronous signal expressing success after the exported topology is accepted
     */
    Mono<Void> exportTopologyToPlanner();

}
