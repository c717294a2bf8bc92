/*
 * Exception naming the device state that blocked an operation, optionally with the operation name
 * and device id, each exposed through a plain getter. The message is built from the state's enum
 * name.
 */
package com.brarilix.explorer.services;

import com.brarilix.explorer.model.DeviceState;

import java.util.UUID;

/**
 * Possible exception containing a state of device that prevented it to perform
 * the requested operation.
 *
 */
public class IllegalDeviceStateException extends IllegalStateException {

	public static final String MESSAGE_PREFIX = "Illegal device state for operation: ";

	private final DeviceState deviceState;
	private final String operationName;
	private final UUID deviceId;

	public IllegalDeviceStateException(DeviceState deviceState) {
		// Leaves operationName and deviceId null.
		this(deviceState, null, null);
	}

	public IllegalDeviceStateException(DeviceState deviceState, String operationName, UUID deviceId) {
		// Calls deviceState.name(), so a null state throws NullPointerException before the
		// exception exists; READYP4 gives "Illegal device state for operation: READYP4".
		super(MESSAGE_PREFIX + deviceState.name());
		this.deviceState = deviceState;
		this.operationName = operationName;
		this.deviceId = deviceId;
	}

	public DeviceState getDeviceState() {
		return deviceState;
	}

	public String getOperationName() {
		return operationName;
	}

	public UUID getDeviceId() {
		return deviceId;
	}

}
