package com.brarilix.southbound.functionblocks;

/**
 * A device operation the device's implementation could not carry out.
 */
public class ImplementationFailedException extends RuntimeException {
}
