/*
 * Mutable holder for three id sets: requested ids, node ids and edge ids.
 */
package com.brarilix.planner.model.base.topology;

import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PartialTopology {
    private Set<UUID> requested;
    private Set<UUID> nodes;
    private Set<UUID> edges;
}
