/*
 * Joins two topology connectors as one connection. Both ends are final and set when the object is
 * constructed.
 */
package com.brarilix.explorer.controllers.model;

import lombok.Data;

@Data
public class TopologyConnectionDto {

	public final TopologyConnectorDto connector1;
	public final TopologyConnectorDto connector2;
}
