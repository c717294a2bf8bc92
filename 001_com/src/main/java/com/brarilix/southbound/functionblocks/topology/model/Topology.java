package com.brarilix.southbound.functionblocks.topology.model;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

/**
 * The hosts and connections found so far. Hosts are added concurrently and read while the
 * topology fills, so both lists are copy-on-write.
 */
@Getter
public class Topology {

  private final List<TopologyHost> hosts = new CopyOnWriteArrayList<>();
  private final List<TopologyConnection> connections = new CopyOnWriteArrayList<>();

  public void addHost(TopologyHost host) {
    hosts.add(host);
  }

  public void removeHost(TopologyHost host) {
    hosts.remove(host);
  }

  public void addConnection(TopologyConnection connection) {
    connections.add(connection);
  }

  public boolean isHostConnected(TopologyHost host) {
    return connections.stream().anyMatch(c -> host.equals(c.connector1.host) || host.equals(c.connector2.host));
  }

  /**
   * Drops the LLDP neighbour data of every host.
   */
  public void clearAuxInfo() {
    hosts.forEach(host -> host.setAuxPortInfoByPortNum(new HashMap<>()));
  }

  public TopologyHost getHostForLldpChassisId(String lldpChassisId) {
    return lldpChassisId == null ? null : hosts.stream()
        .filter(host -> lldpChassisId.equals(host.getLldpChassisId()))
        .findFirst().orElse(null);
  }

  public TopologyHost getHostForIpAddresses(List<InetAddress> addresses) {
    return hosts.stream()
        .filter(host -> addresses.stream().anyMatch(host.getIpAddresses()::contains))
        .findFirst().orElse(null);
  }
}
