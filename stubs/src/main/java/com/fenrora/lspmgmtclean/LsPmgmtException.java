// Stands in for the licensing runtime's lspmgmtclean LsPmgmtException: a failed persistence call
// and the library's status code.
package com.fenrora.lspmgmtclean;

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
