package com.brarilix.explorer.services;

import com.brarilix.explorer.model.Device;

/**
 * Validates various device properties.
 *
 */
public interface DeviceValidationService {

	/**
	 * Checks validity of device name.
	 *
	 * @param device device to check name of
	 * @return <code>true</code> if device name is valid, <code>false</code>
	 *         otherwise
	 */
	boolean isNameValid(Device device);

}
