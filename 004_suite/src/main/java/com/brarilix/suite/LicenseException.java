/*
 * A license error carrying an optional lookup key and an HTTP status that defaults to 400 Bad
 * Request; as an IllegalArgumentException it is unchecked.
 */
package com.brarilix.suite;

import org.springframework.http.HttpStatus;

public class LicenseException extends IllegalArgumentException {

    private String key;

    private HttpStatus status = HttpStatus.BAD_REQUEST;

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String key, String message) {
        super(message);
        this.key = key;
    }

    public LicenseException(String key, String message, HttpStatus status) {
        super(message);
        this.key = key;
        this.status = status;
    }

    public LicenseException(String key, String message, Throwable cause) {
        super(message, cause);
        this.key = key;
    }

    public String getKey() {
        // With no key set, as after the one-argument constructor, the message is returned in place
        // of the key.
        return key == null ? this.getMessage() : key;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
