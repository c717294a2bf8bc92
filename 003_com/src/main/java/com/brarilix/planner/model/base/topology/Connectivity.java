/*
 * Builder-built value holding a set of unconnected ids and a list of connected id sets.
 */
package com.brarilix.planner.model.base.topology;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Connectivity {
    private Set<UUID> unconnected;
    private List<Set<UUID>> connected;

}
