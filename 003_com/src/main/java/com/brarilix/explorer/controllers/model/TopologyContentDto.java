/*
 * Bundles the topology's hosts and the connections between them; both lists are fixed when the
 * object is built.
 */
package com.brarilix.explorer.controllers.model;

import java.util.List;

import lombok.Data;

@Data
public class TopologyContentDto {
	private final List<TopologyHostDto> hosts;
	private final List<TopologyConnectionDto> connections;
}
