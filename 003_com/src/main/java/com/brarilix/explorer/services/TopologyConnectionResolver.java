package com.brarilix.explorer.services;

import com.brarilix.southbound.functionblocks.topology.model.Topology;

/**
 * Service for resolving topology connections
 *
 */
public interface TopologyConnectionResolver {

	/**
	 * Resolves connections for each topology node.
	 *
	 * @param topology Topology to resolve connections in
	 * @param notifier Topology event notifier
	 */
	void resolveConnections(Topology topology, TopologyEventNotifier notifier);

}
