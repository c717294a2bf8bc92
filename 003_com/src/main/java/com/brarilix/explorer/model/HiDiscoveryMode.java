/*
 * Enumerates the HiDiscovery modes: read-only, read-write, or disabled.
 */
package com.brarilix.explorer.model;

public enum HiDiscoveryMode {
    READONLY,
    READWRITE,
    DISABLED
}
