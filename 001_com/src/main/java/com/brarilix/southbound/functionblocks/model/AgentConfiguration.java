package com.brarilix.southbound.functionblocks.model;

import java.net.InetAddress;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * How the southbound layer reaches one device over one protocol.
 */
@Getter
@Setter
public abstract class AgentConfiguration {

  private final UUID deviceId;
  private InetAddress inetAddress;

  protected AgentConfiguration(UUID deviceId, InetAddress inetAddress) {
    this.deviceId = deviceId;
    this.inetAddress = inetAddress;
  }
}
