package com.brarilix.conversion;

/**
 * Raised when a model cannot be converted into an exchange format.
 */
public class ConversionException extends Exception {

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
