/*
 * Lombok builder-built holder pairing an unconnected set of UUIDs with a connected list of UUID
 * sets.
 */
package com.brarilix.planner.controllers.model.topology;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ConnectivityDto {
    private Set<UUID> unconnected;
    private List<Set<UUID>> connected;
}
