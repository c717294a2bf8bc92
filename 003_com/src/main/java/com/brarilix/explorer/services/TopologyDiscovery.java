package com.brarilix.explorer.services;

import com.brarilix.explorer.model.TopologyContent;
import com.brarilix.explorer.model.TopologyEvent;

import reactor.core.publisher.Flux;

/**
 * The BrariLix Explorer topology discovery.
 *
 */
public interface TopologyDiscovery {

	/**
	 * Trigger topology discovery and return events describing progress of topology
	 * discovery.
	 *
	 * @return events describing topology discovery progress
	 */
	Flux<TopologyEvent> discoverTopology();

	/**
	 * Returns topology which is being discovered.
	 *
	 * @return topology which is being discovered.
	 */
	TopologyContent getTopology();

}
