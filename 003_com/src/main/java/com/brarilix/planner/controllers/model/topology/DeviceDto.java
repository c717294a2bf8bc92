/*
 * A topology node: identity, type, image, product code, system data, IPv4 and IPv6 addressing,
 * gateway addresses and properties. @Valid cascades validation into the nested objects. @Data
 * compares every field.
 */
package com.brarilix.planner.controllers.model.topology;

import jakarta.validation.Valid;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceDto {
    private UUID id;
    private String name;
    private DeviceType type;
    private String description;
    private UUID image;
    private String productCode;
    @Valid
    private SysDto system;
    @Valid
    private Ipv4Dto ipv4;
    @Valid
    private Ipv6Dto ipv6;
    private Set<String> gwAddresses;
    private Map<String, Object> properties;

    /**
     * This nested SysDto shadows the top-level SysDto of the same package, so the system field
     * uses this one.
     */
    @Data
    @NoArgsConstructor
    public static class SysDto {
        private String name;
        private String contact;
        private String location;
    }
}
