/*
 * Lombok data class for a device, serialized by Jackson. Its system, ipv4 and ipv6 parts are
 * validated in cascade and flattened into the parent JSON. The vlan and properties fields stay as
 * ordinary members.
 */
package com.brarilix.planner.controllers.model.topology;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import jakarta.validation.Valid;

import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceV1Dto {
    private UUID id;
    private String name;
    private DeviceType type;
    @Valid
    @JsonUnwrapped(prefix = "system")
    private SysDto system;
    @Valid
    @JsonUnwrapped(prefix = "ipv4")
    private Ipv4Dto ipv4;
    @Valid
    @JsonUnwrapped(prefix = "ipv6")
    private Ipv6Dto ipv6;
    private UUID vlan;
    private Map<String, Object> properties;
}
