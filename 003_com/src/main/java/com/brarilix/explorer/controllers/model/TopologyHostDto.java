/*
 * Holds one host as sent to clients: identifiers, LLDP chassis id, system name and description, a
 * seed flag, and sets of addresses and ports. Both sets are created at construction and final, so
 * callers fill them through the getters. Lombok's @Data adds getters, setters only for the
 * non-final deviceId and lldpChassisId, and equals and hashCode over every field, including the
 * two sets.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.southbound.functionblocks.topology.model.TopologyPort;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Data;

@Data
public class TopologyHostDto {
    private UUID deviceId;
    private final Set<InetAddress> ipAddresses = new HashSet<>();
    private final Set<TopologyPort> ports = new HashSet<>();
    private String lldpChassisId;
    public final String sysName;
    public final String sysDescr;
    private final boolean seedHost;

    public TopologyHostDto(UUID deviceId, String lldpChassisId, String sysName, String sysDescr, boolean seedHost) {
        this.deviceId = deviceId;
        this.lldpChassisId = lldpChassisId;
        this.sysName = sysName;
        this.sysDescr = sysDescr;
        this.seedHost = seedHost;
    }
}
