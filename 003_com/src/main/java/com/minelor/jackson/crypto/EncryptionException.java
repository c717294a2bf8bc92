package com.minelor.jackson.crypto;

/**
 * Stand-in for the part of the outside com.minelor.jackson.crypto library that is not available:
 * raised when encryption or decryption fails, e.g. for a wrong password.
 */
public class EncryptionException extends RuntimeException {

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
