/*
 * Runtime exception for a device operation that cannot be performed. Every constructor puts
 * MESSAGE_PREFIX in front of the message, and the constructors that take an ErrorKey also store it
 * for the Lombok-generated getter.
 */
package com.brarilix.explorer.services;

import com.brarilix.southbound.ErrorKey;

import lombok.Getter;

/**
 * Possible exception containing an operation that cannot be performed on
 * device.
 *
 */
public class IllegalDeviceOperationException extends RuntimeException {

	public static final String MESSAGE_PREFIX = "Illegal operation for device: ";

	/**
	 * Stays null unless one of the four ErrorKey constructors is used, so callers of getErrorKey
	 * must handle null.
	 */
	@Getter
	private ErrorKey errorKey;

	public IllegalDeviceOperationException() {
		super(MESSAGE_PREFIX);
	}

	public IllegalDeviceOperationException(String message) {
		// Example: message "reboot" gives "Illegal operation for device: reboot"; a null message
		// appends the text "null".
		super(MESSAGE_PREFIX + message);
	}

	public IllegalDeviceOperationException(String message, Throwable cause) {
		super(MESSAGE_PREFIX + message, cause);
	}

	public IllegalDeviceOperationException(Throwable cause) {
		super(MESSAGE_PREFIX, cause);
	}

	public IllegalDeviceOperationException(ErrorKey errorKey) {
		super(MESSAGE_PREFIX);
		this.errorKey = errorKey;
	}

	public IllegalDeviceOperationException(String message, ErrorKey errorKey) {
		super(MESSAGE_PREFIX + message);
		this.errorKey = errorKey;
    }

	public IllegalDeviceOperationException(String message, Throwable cause, ErrorKey errorKey) {
		super(MESSAGE_PREFIX + message, cause);
		this.errorKey = errorKey;
    }

	public IllegalDeviceOperationException(Throwable cause, ErrorKey errorKey) {
		super(MESSAGE_PREFIX, cause);
		this.errorKey = errorKey;
	}

}
