/*
 * Enumerates the user actions recorded by LastAction, among them IP configuration, firmware
 * upload, reboot, ping and saving device configuration.
 */
package com.brarilix.explorer.model;

public enum UserAction {
    UPLOAD_CLI,
    REBOOT,
    ALLOW_UNSIGNED_FIRMWARE,
    UPLOAD_FIRMWARE,
    NO_ACTION,
    CONFIGURE_IP,
    TRUST_TRANSPORT,
    CONFIGURE_INITIAL_PASSWORD,
    CONFIGURE_DEVICE_ACCESS,
    CHANGE_HIDISCOVERY_MODE,
    EDIT_DEVICE_DETAILS,
    EDIT_SYSTEM_NAME,
    CHANGE_SIGNALING,
    RELOAD_DEVICE,
    USE_IPV6_LL,
    PING,
    SAVE_DEVICE_CONFIG,
    SECURE_BOOT
}
