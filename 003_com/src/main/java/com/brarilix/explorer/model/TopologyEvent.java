/*
 * Reports topology hosts and connections that were added or removed, with Type telling which;
 * Lombok generates accessors and an all-arguments constructor.
 */
package com.brarilix.explorer.model;

import com.brarilix.southbound.functionblocks.topology.model.TopologyConnection;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TopologyEvent {

    public enum Type {
        TOPOLOGY_ELEMENT_ADDED,
        TOPOLOGY_ELEMENT_REMOVED
    }

    Type type;

    List<TopologyHost> hosts;

    List<TopologyConnection> connections;

}
