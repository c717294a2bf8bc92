/*
 * Discovery access modes, each paired with the string that devices report for it.
 */
package com.brarilix.southbound.gateway.protocol.hidiscovery;

public enum HiDiscoveryMode {
    READ_WRITE("read-write"),
    READ_ONLY("read-only"),
    DISABLED("disabled");

    final String name;

    HiDiscoveryMode(String name) {
        this.name = name;
    }
}
