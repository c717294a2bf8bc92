/*
 * Enumerates secure boot states: unknown, not supported, disabled or enabled.
 */
package com.brarilix.explorer.model;

public enum SecureBootStatus {
    UNKNOWN,
    NOT_SUPPORTED,
    DISABLED,
    ENABLED
}
