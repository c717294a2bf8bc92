/*
 * Pairs a host and a port; both fields are public and final.
 */
package com.brarilix.explorer.controllers.model;

import lombok.Data;

@Data
public class TopologyConnectorDto {

    public final TopologyHostDto host;
    public final TopologyPortDto port;
}
