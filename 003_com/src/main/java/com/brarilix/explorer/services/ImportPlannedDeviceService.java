package com.brarilix.explorer.services;

import com.brarilix.explorer.model.PlannedDeviceInfo;

import java.util.List;
import java.util.UUID;

import reactor.core.publisher.Mono;

/**
 * Provides functionality to import planned devices to discovered devices.
 *
 */
public interface ImportPlannedDeviceService {

	/**
	 * Get device from database, if not found wait for frontend to export them.
	 *
	 * @return the list of device data
	 */
	Mono<List<PlannedDeviceInfo>> getPlannedDevices();

	/**
	 * Get configuration file for planned device from database, if not found request
	 * it from frontend.
	 *
	 * @param deviceId identification number of planned device
	 * @return name of configuration file
	 */
	Mono<String> getPlannedDeviceConfiguration(UUID deviceId);

}
