/*
 * Unchecked exception that keeps a free-text message and reports the same fixed error key for
 * every instance.
 */
package com.brarilix.explorer.services.impl;

public class Ipv4ConfigException extends RuntimeException{

    public static final String KEY = "error.gateway_not_in_range";

    public Ipv4ConfigException(String message) {
        super(message);
    }

    public String getKey() {
        return KEY;
    }
}
