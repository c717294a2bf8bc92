package com.brarilix.southbound;

/**
 * The category of every SouthboundException. It holds every key of the gateway's ErrorKey under
 * the same name, so a gateway key maps by name, plus the keys of the southbound operations.
 */
public enum ErrorKey {

  UPLOAD_CLI_SCRIPT_FAILED, BAD_ARGUMENT, DEVICE_NOT_FOUND, TIMEOUT, EMPTY_RESULT, EXCEPTION, SECURITY, SQL, UNAUTHORIZED, REFUSED, RESET,
  NO_ROUTE, DEVICE_ERROR, SOCKET, ABORTED, MULTIPLE,
  FAILED, RELOAD_FAILED, REBOOT_FAILED, UPLOAD_FIRMWARE_FAILED, DUPLICATE_IPV4_ADDRESS
}
