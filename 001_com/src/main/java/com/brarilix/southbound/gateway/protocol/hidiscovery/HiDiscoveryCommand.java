/*
 * Operations a discovery request can ask for; only SCAN needs no device ID.
 */
package com.brarilix.southbound.gateway.protocol.hidiscovery;

public enum HiDiscoveryCommand {

    SCAN, GET, SET
}
