package com.brarilix.explorer.services;

import com.brarilix.explorer.model.NetworkInterface;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * Provides access to network interfaces.
 *
 */
public interface NetworkInterfaceService {

	/**
	 * Updates network interfaces.
	 *
	 * @return {@link Mono}, that yields refreshed network interfaces, prefixed with
	 *         selected ones.
	 */
	Mono<List<NetworkInterface>> updateNetworkInterfaces();

	/**
	 * Returns the interfaces as currently held. It returns no Mono, so it does not wait for a
	 * refresh.
	 */
	List<NetworkInterface> getNetworkInterfaces();

	/**
	 * Sets which interfaces are selected. updateNetworkInterfaces places the selected ones ahead
	 * of the rest.
	 */
	void applySelection(List<NetworkInterface> selected);

	/**
	 * Returns index of network interface based on it's {@code description}
	 *
	 * @param networkInterfaceDescription description of network interface
	 * @return {@link Mono} containing index of network interface or error, if index
	 *         could not be determined
	 */
	Mono<Integer> getNetworkInterfaceIndex(String networkInterfaceDescription);

}
