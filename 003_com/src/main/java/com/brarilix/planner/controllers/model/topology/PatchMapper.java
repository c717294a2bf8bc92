/*
 * Declares MapStruct mappings that copy string values from a map onto an existing device DTO or
 * its system sub-DTO. The same instance is updated in place and returned, and the IGNORE strategy
 * means null sources leave target fields as they are.
 */
package com.brarilix.planner.controllers.model.topology;

import java.util.Map;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.NullValuePropertyMappingStrategy;

@Mapper(
        componentModel = "spring",
        nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE
)
public interface PatchMapper {
    /**
     * Nested, address, identity and type fields are excluded, so a patch map cannot change them
     * through this method.
     */
    @Mappings({
            @Mapping(target = "gwAddresses", ignore = true),
            @Mapping(target = "system", ignore = true),
            @Mapping(target = "ipv4", ignore = true),
            @Mapping(target = "ipv6", ignore = true),
            @Mapping(target = "properties", ignore = true),
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "type", ignore = true),
    })
    DeviceDto updateDeviceDto(@MappingTarget DeviceDto deviceDto, Map<String, String> values);
    @Mappings({
            // Map keys carry a system prefix that the sub-DTO field names drop; for example,
            // systemName feeds name.
            @Mapping(target = "name", source = "systemName"),
            @Mapping(target = "contact", source = "systemContact"),
            @Mapping(target = "location", source = "systemLocation"),
    })
    DeviceDto.SysDto updateSysDto(@MappingTarget DeviceDto.SysDto sysDto, Map<String, String> values);
}
