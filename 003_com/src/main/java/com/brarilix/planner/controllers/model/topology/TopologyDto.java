/*
 * A whole topology: devices as nodes, connections as edges, groups and properties. Each set
 * compares elements by all fields.
 */
package com.brarilix.planner.controllers.model.topology;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TopologyDto {
    private UUID id;
    private Set<DeviceDto> nodes;
    private Set<ConnectionDto> edges;
    private Set<GroupDto> groups;
    private Map<String, Object> properties;
}
