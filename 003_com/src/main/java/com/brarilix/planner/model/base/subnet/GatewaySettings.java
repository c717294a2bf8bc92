/*
 * Immutable gateway configuration for one subnet, with a nullable VLAN id.
 */
package com.brarilix.planner.model.base.subnet;

import inet.ipaddr.ipv4.IPv4Address;

import java.util.UUID;

public record GatewaySettings(UUID subnetId, IPv4Address address, IPv4Address mask, int prefix, Integer vlanId) {

}
