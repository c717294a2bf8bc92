package com.brarilix.explorer.services;

import com.brarilix.southbound.functionblocks.topology.model.Topology;

import java.util.List;
import java.util.UUID;

import reactor.core.publisher.Mono;

/**
 * Service for resolving hosts in topology
 *
 */
public interface TopologyHostResolver {

	/**
	 * Resolves hosts (set host ID) for each topology node. Uses agent configuration that
	 * belongs to specified devices. Notifies when one topology node was updated.
	 * Cancels host ID resolving when topology discovery is cancelled (informs about this
	 * state via {@link TopologyDiscoveryStateProvider}).
	 *
	 * @param topology Topology to resolve hosts in
	 * @param topologyEventNotifier Topology event notifier
	 * @param topologyDiscoveryStateProvider Provider of topology discovery state
	 * @param deviceIds IDs of devices to get agent configuration from
	 */
	Mono<Void> resolveHosts(Topology topology, TopologyEventNotifier topologyEventNotifier,
			TopologyDiscoveryStateProvider topologyDiscoveryStateProvider, List<UUID> deviceIds);

}
