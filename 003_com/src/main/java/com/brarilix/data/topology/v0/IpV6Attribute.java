/*
 * Tags an IPv6 address; LINK_LOCAL is the only tag defined.
 */
package com.brarilix.data.topology.v0;

public enum IpV6Attribute {
    LINK_LOCAL
}
