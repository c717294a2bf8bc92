/*
 * Holds topology hosts and connections in final fields; Lombok generates a constructor taking
 * both, plus getters.
 */
package com.brarilix.explorer.model;

import com.brarilix.southbound.functionblocks.topology.model.TopologyConnection;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;

import java.util.List;

import lombok.Data;

@Data
public class TopologyContent {

    private final List<TopologyHost> hosts;

    private final List<TopologyConnection> connections;
}
