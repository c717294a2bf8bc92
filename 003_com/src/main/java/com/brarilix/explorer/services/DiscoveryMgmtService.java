package com.brarilix.explorer.services;

import com.brarilix.explorer.controllers.model.DeviceDto;

import reactor.core.publisher.Flux;

/**
 * Provides access to discovery mechanism. Analogical to
 * {@link DiscoveryService}, but exposes data used for communication between WS
 * and UI.
 *
 */
public interface DiscoveryMgmtService {

	/**
	 * Discovers devices in network.
	 *
	 * @return <code>Flux</code> with all discovered devices
	 */
	Flux<DeviceDto> performDiscovery();

	/**
	 * Checks if any discovery operation is in progress.
	 * @return true if discovery operation is in progress, false otherwise
	 */
	boolean isDiscoveryInProgress();

}
