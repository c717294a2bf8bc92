/*
 * Enumerates three access levels: read-only, read-write, or not supported.
 */
package com.brarilix.explorer.model;

public enum AccessRights {
    READONLY,
    READWRITE,
    NOT_SUPPORTED
}
