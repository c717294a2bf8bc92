package com.brarilix.southbound.functionblocks.topology.model;

import hmi.network.base.types.MacAddress;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A device in the topology. Seed hosts are read from the device itself; the others are known only
 * from their neighbours' LLDP data. Until cleared, the LLDP neighbour data is kept per local port
 * number. Two hosts are equal when they are the same object or have the same device id.
 */
@Getter
@Setter
public class TopologyHost {

  private UUID deviceId;
  private String lldpChassisId;
  private String sysName;
  private String sysDescr;
  private final boolean seedHost;
  private final Set<InetAddress> ipAddresses = new LinkedHashSet<>();
  private final Set<MacAddress> macAddresses = new LinkedHashSet<>();
  private final Collection<TopologyPort> ports = new LinkedHashSet<>();
  private Map<Integer, AuxPortInfo> auxPortInfoByPortNum = new HashMap<>();

  public TopologyHost(String lldpChassisId, String sysName, boolean seedHost) {
    this.lldpChassisId = lldpChassisId;
    this.sysName = sysName;
    this.seedHost = seedHost;
  }

  public Map<Integer, AuxPortInfo> getAuxPortInfos() {
    return auxPortInfoByPortNum;
  }

  public AuxPortInfo getAuxPortInfo(int lldpLocPortNum) {
    return auxPortInfoByPortNum.get(lldpLocPortNum);
  }

  public TopologyPort getPortForLldpLocPortNum(int lldpLocPortNum) {
    return ports.stream().filter(p -> p.getLldpLocPortNum() == lldpLocPortNum).findFirst().orElse(null);
  }

  public TopologyPort getPortByLldpPortId(String lldpPortId) {
    return ports.stream().filter(p -> p.getLldpPortId() != null && p.getLldpPortId().equals(lldpPortId))
        .findFirst().orElse(null);
  }

  public void addIpAddress(InetAddress address) {
    ipAddresses.add(address);
  }

  public void addIpAddresses(List<InetAddress> addresses) {
    ipAddresses.addAll(addresses);
  }

  public void addMacAddress(MacAddress macAddress) {
    macAddresses.add(macAddress);
  }

  public void addPort(TopologyPort port) {
    ports.add(port);
  }

  public Collection<String> getMacAddressStringList() {
    return macAddresses.stream().map(MacAddress::toString).toList();
  }

  public String toHostDebugInfo() {
    return "host " + deviceId + " chassis " + lldpChassisId + " " + sysName + (seedHost ? " (seed)" : "")
        + " ip " + ipAddresses + " mac " + macAddresses + " ports " + ports + " lldp " + auxPortInfoByPortNum;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof TopologyHost that && deviceId != null && deviceId.equals(that.deviceId);
  }

  @Override
  public int hashCode() {
    return deviceId == null ? System.identityHashCode(this) : deviceId.hashCode();
  }

  /**
   * What the LLDP neighbour on one local port reports about itself.
   */
  @lombok.Value
  public static class AuxPortInfo {
    String lldpRemChassisId;
    String lldpRemSysName;
    String lldpRemPortId;
    String lldpRemPortDescr;
    List<InetAddress> neighborIps;
    MacAddress remoteMacAddress;
  }
}
