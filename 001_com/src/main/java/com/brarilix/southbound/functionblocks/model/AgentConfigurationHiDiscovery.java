package com.brarilix.southbound.functionblocks.model;

import java.net.InetAddress;
import java.util.UUID;

import lombok.Getter;

/**
 * The device as HiDiscovery knows it: its HiDiscovery id and address.
 */
@Getter
public class AgentConfigurationHiDiscovery extends AgentConfiguration {

  private final String hiDiscoveryUuid;
  /**
   * In ms, as long as the explorer's scans wait.
   */
  private final int timeout = 10000;

  public AgentConfigurationHiDiscovery(UUID deviceId, String hiDiscoveryUuid, InetAddress inetAddress) {
    super(deviceId, inetAddress);
    this.hiDiscoveryUuid = hiDiscoveryUuid;
  }
}
