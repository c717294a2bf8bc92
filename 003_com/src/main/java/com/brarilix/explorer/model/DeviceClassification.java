/*
 * Enumerates device classifications, with UNKNOWN as the catch-all value.
 */
package com.brarilix.explorer.model;

public enum DeviceClassification {
    CLASSIC,
    HIOS,
    HISECOS,
    HIEOS,
    PROSOFT,
    UNKNOWN
}
