// Stands in for the licensing runtime's LicgenException: a failed parse and the parser library's
// status code.
package com.fenrora.licgen.parser;

public class LicgenException extends Exception {

    public LicgenException(int statusCode, String message) {
        super(message + " (status " + statusCode + ")");
    }
}
