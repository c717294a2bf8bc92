package com.brarilix.data.topology.v0;

/**
 * How an IPv4 address was assigned.
 */
public enum IpV4Attribute {
    STATIC,
    DHCP
}
