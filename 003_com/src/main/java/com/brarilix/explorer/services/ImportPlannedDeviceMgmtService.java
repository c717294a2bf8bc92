package com.brarilix.explorer.services;

import com.brarilix.explorer.controllers.model.PlannedDeviceInfoDto;

import java.util.List;
import java.util.UUID;

import reactor.core.publisher.Mono;

/**
 * Provides functionality to import planned devices to discovered devices.
 * Analogical to {@link ImportPlannedDeviceService}, but exposes data used for
 * communication between WS and UI.
 *
 */
public interface ImportPlannedDeviceMgmtService {

	/**
	 * Get device from database, if not found wait for frontend to export them.
	 *
	 * @return <code>Mono</code> with the list of device data
	 */
	Mono<List<PlannedDeviceInfoDto>> getPlannedDevices();

	/**
	 * Get configuration file for planned device from database, if not found request
	 * it from frontend.
	 *
	 * @param deviceId identification number of planned device
	 * @return <code>Mono</code> with configuration file content
	 */
	Mono<String> getPlannedDeviceConfiguration(UUID deviceId);

}
