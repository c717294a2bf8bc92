package com.brarilix.suite.license;

/**
 * These constants are used to access the Thales API
 *
 */
public final class Settings {
    private Settings(){}

    /**
     * Joined by getBaseUri into the root of every request URI.
     */
    public static final String API_HOST = "licensing.prod.vendor.example";
    public static final String API_SCHEME = "https";

    public static final String API_PATH = "ems/api/v5/";
}
