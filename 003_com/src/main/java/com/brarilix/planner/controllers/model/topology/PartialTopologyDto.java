/*
 * Carries three sets of UUIDs (requested, nodes and edges), with Lombok generating accessors,
 * equality and both constructors.
 */
package com.brarilix.planner.controllers.model.topology;

import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PartialTopologyDto {
    Set<UUID> requested;
    Set<UUID> nodes;
    Set<UUID> edges;
}
