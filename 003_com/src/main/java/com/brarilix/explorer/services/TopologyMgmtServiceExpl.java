package com.brarilix.explorer.services;

import com.brarilix.explorer.controllers.model.TopologyContentDto;
import com.brarilix.explorer.controllers.model.TopologyEventDto;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Provides access to topology management mechanism from ExplorerWeb controller.
 *
 */
public interface TopologyMgmtServiceExpl {

	/**
	 * Starts topology discovery
	 *
	 * @return Stream of topology events (started, node discovered, completed,
	 *         etc.).
	 */
	Flux<TopologyEventDto> startTopologyDiscovery();

	/**
	 * Cancels ongoing topology discovery
	 *
	 * @return Empty Mono.
	 */
	Mono<Void> cancelTopologyDiscovery();

	/**
	 * Gets last discovered topology.
	 *
	 * @return last discovered topology.
	 */
	TopologyContentDto getTopology();

	/**
	 * Export topology file to Engineering Planner
	 */
	Mono<Void> exportTopologyToPlanner();

}
