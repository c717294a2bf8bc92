package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.services.DeviceAccessService;

import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Holds device passwords in memory only, keyed by MAC address. A process restart empties the
 * cache.
 */
@Service
@Slf4j
public class DeviceAccessServiceImpl implements DeviceAccessService {
    /**
     * Keys are MAC addresses, so two Device objects with the same MAC share one password. Adding a
     * password replaces any earlier one.
     */
    private Map<String, String> passwordCache = new HashMap<>();

    /**
     * Get password for given device from password cache.
     * @param device which password should be retrieved
     * @return password for given device
     */
    @Override
    public Optional<String> getDevicePassword(Device device) {
        // Returns an empty Optional when no password is cached for the device's MAC.
        return Optional.ofNullable(passwordCache.get(device.getMacAddress()));
    }

    /**
     * Add given password to cache for given device.
     * @param device which password should be set.
     * @param password for given device.
     */
    @Override
    public void addDevicePassword(@NotNull final Device device, @NotNull final String password) {
        passwordCache.put(device.getMacAddress(), password);
    }

    /**
     * Remove password cache for given device.
     * @param device which password should be cleaned.
     */
    @Override
    public void removeDevicePassword(@NotNull final Device device) {
        passwordCache.remove(device.getMacAddress());
    }

    /**
     * Invalidate entire password cache.
     */
    @Override
    public void invalidateCache() {
        // Drops every device's password. getDevicePassword returns empty until passwords are added
        // again.
        passwordCache.clear();
    }
}
