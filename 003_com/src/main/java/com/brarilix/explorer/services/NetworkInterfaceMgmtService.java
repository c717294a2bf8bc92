package com.brarilix.explorer.services;

import com.brarilix.explorer.controllers.model.NetworkInterfaceDto;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * Provides access to network interfaces. Analogical to
 * {@link NetworkInterfaceService}, but exposes data used for communication
 * between WS and UI.
 *
 */
public interface NetworkInterfaceMgmtService {

	/**
	 * Same operations as NetworkInterfaceService, but with DTOs for the UI.
	 */
	List<NetworkInterfaceDto> getNetworkInterfaces();

    Mono<List<NetworkInterfaceDto>> updateNetworkInterfaces();

	void applySelection(List<NetworkInterfaceDto> selected);

}
