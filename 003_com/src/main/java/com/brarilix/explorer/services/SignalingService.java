package com.brarilix.explorer.services;

import com.brarilix.explorer.model.Device;

import reactor.core.publisher.Mono;

/**
 * Handles requests for signaling control
 *
 */
public interface SignalingService {

	/**
	 * Starts signaling on particular device
	 *
	 * @param device The device from which signaling should be activated
	 * @return empty mono if operation is successful, mono with error
	 *         describing problem if was not
	 */
	Mono<Void> startSignaling(Device device);

	/**
	 * Stops signaling on particular device
	 *
	 * @param device The device from which signaling should be deactivated
	 * @return empty mono if operation is successful, mono with error
	 *         describing problem if was not
	 */
	Mono<Void> stopSignaling(Device device);

}
