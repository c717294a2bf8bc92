/*
 * Error categories carried by every gateway exception and printed at the front of its message.
 */
package com.brarilix.southbound.gateway.protocol.error;

public enum ErrorKey {

    UPLOAD_CLI_SCRIPT_FAILED, BAD_ARGUMENT, DEVICE_NOT_FOUND, TIMEOUT, EMPTY_RESULT, EXCEPTION, SECURITY, SQL, UNAUTHORIZED, REFUSED, RESET,
    NO_ROUTE, DEVICE_ERROR, SOCKET, ABORTED, MULTIPLE
}
