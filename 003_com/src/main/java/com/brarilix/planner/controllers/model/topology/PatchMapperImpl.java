/*
 * Applies a string map to a device DTO or its system sub-DTO in place. Each recognised key sets
 * one field and unknown keys are ignored. The same object is returned, so callers can use either
 * the argument or the result.
 */
package com.brarilix.planner.controllers.model.topology;

import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class PatchMapperImpl implements PatchMapper {

    @Override
    public DeviceDto updateDeviceDto(DeviceDto deviceDto, Map<String, String> values) {
        // A null map leaves the DTO unchanged. Because the check is containsKey, a key that is
        // present with a null value still overwrites the field with null.
        if(values == null) return deviceDto;
        if(values.containsKey("name")){
            deviceDto.setName(values.get("name"));
        }
        if(values.containsKey("description")){
            deviceDto.setDescription(values.get("description"));
        }
        if(values.containsKey("productCode")){
            deviceDto.setProductCode(values.get("productCode"));
        }
        if(values.containsKey("image")) {
            // The image value must parse as a UUID. A malformed string makes UUID.fromString throw
            // IllegalArgumentException, and a null value makes it throw NullPointerException.
            deviceDto.setImage(UUID.fromString(values.get("image")));
        }
        return deviceDto;
    }

    @Override
    public DeviceDto.SysDto updateSysDto(DeviceDto.SysDto sysDto, Map<String, String> values) {
        // Only the prefixed keys are read here, so "name" in the same map affects only the device
        // DTO, not the system sub-DTO.
        if(values == null) return sysDto;
        if(values.containsKey("systemName")){
            sysDto.setName(values.get("systemName"));
        }
        if(values.containsKey("systemContact")){
            sysDto.setContact(values.get("systemContact"));
        }
        if(values.containsKey("systemLocation")){
            sysDto.setLocation(values.get("systemLocation"));
        }
        return sysDto;
    }

}
