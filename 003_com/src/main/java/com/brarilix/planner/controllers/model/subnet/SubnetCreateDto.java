/*
 * Request body for a new subnet, with no id. @Valid makes validation descend into the nested IPv4
 * data.
 */
package com.brarilix.planner.controllers.model.subnet;

import jakarta.validation.Valid;

import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SubnetCreateDto {
    private String name;
    private String description;
    private Integer vlanId;
    @Valid
    private Ipv4DataModifyDto ipv4Data;
    private Map<UUID, String> members;
    private Map<String, Object> properties;
}
