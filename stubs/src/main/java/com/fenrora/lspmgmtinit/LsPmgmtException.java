// Stands in for the licensing runtime's lspmgmtinit LsPmgmtException: a failed persistence call and
// the library's status code.
package com.fenrora.lspmgmtinit;

public class LsPmgmtException extends Exception {

    private final int statusCode;

    public LsPmgmtException(int statusCode, String message) {
        super(message + " (status " + statusCode + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
