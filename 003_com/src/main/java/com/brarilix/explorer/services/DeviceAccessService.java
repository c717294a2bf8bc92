/*
 * Stores passwords per device and provides default login credentials. A lookup may come back
 * empty, passwords can be added or removed per device, and cached credentials for all devices can
 * be cleared at once.
 */
package com.brarilix.explorer.services;

import com.brarilix.explorer.model.Device;

import jakarta.validation.constraints.NotEmpty;

import java.util.Optional;

public interface DeviceAccessService {

    String DEVICE_DEFAULT_USERNAME = "admin";
    String DEVICE_DEFAULT_PASSWORD = "private";

    Optional<String> getDevicePassword(Device device);

    void addDevicePassword(Device device, @NotEmpty String recentPassword);

    void removeDevicePassword(Device device);

    /**
     * Invalidates the cached credentials of all devices.
     */
    void invalidateCache();
}
