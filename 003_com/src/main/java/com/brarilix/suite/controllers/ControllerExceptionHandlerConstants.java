/*
 * Holds string keys that identify kinds of device and request errors, for use in error responses.
 */
package com.brarilix.suite.controllers;

public class ControllerExceptionHandlerConstants {

	public static final String TIMEOUT = "device.timeout";

	public static final String DEVICE_ILLEGAL_STATE = "device.illegal.state";

	public static final String DEVICE_ILLEGAL_OPERATION = "device.illegal.operation";

	public static final String DEVICE_ILLEGAL_ID = "device.illegal.id";

	/**
	 * Unlike the other keys, this one ends with a dot, so it reads as a prefix for a more specific
	 * key.
	 */
	public static final String VALIDATION_ERROR = "error.validation.";

	public static final String INTERNAL_ERROR = "error.internal";

	public static final String ENCRYPTION_ERROR = "error.encryption";

	public static final String ARGUMENT_ERROR = "error.argument";

	public static final String UPLOAD_CLI_SCRIPT_FAILED = "error.upload.cli";

	public static final String UPLOAD_FIRMWARE_FAILED = "error.upload.firmware";

	public static final String REBOOT_FAILED = "error.reboot";

	public static final String RELOAD_FAILED = "error.reload";

	/**
	 * The private constructor stops instantiation, so the class serves only as a holder for these
	 * constants.
	 */
	private ControllerExceptionHandlerConstants() {
		super();
	}
}
