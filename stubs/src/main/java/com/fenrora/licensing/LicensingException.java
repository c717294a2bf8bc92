// Stands in for the licensing runtime's LicensingException: a refused call and the runtime's status
// code for it.
package com.fenrora.licensing;

public class LicensingException extends Exception {

    private final int statusCode;

    public LicensingException(int statusCode, String message) {
        super(message + " (status " + statusCode + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
