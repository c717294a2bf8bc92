/*
 * Differs from TopologyDto only in holding nodes as DeviceV1Dto. Edges and groups use the same
 * types.
 */
package com.brarilix.planner.controllers.model.topology;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The topology of a version 1 project file.
 */
@Data
@NoArgsConstructor
public class TopologyV1Dto {
    private UUID id;
    /**
     * Nodes use the version 1 device shape.
     */
    private Set<DeviceV1Dto> nodes;
    private Set<ConnectionDto> edges;
    private Set<GroupDto> groups;
    private Map<String, Object> properties;
}
