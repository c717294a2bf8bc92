/*
 * Treats a device's system name as valid only when system info exists and the name is present, not
 * blank, and made up solely of ASCII letters, digits, hyphens and spaces.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.services.DeviceValidationService;

import org.springframework.stereotype.Service;

@Service
public class DeviceValidationServiceImpl implements DeviceValidationService {

    private static final String SYSTEM_NAME_PATTERN = "^[a-zA-Z0-9- ]+$";

    @Override
    public boolean isNameValid(Device device) {
        if(device.getSystem()!=null) {
            return device.getSystem().getName() != null &&
                    !device.getSystem().getName().isBlank() &&
                    device.getSystem().getName().matches(SYSTEM_NAME_PATTERN);
        }else{
            return false;
        }
    }
}
