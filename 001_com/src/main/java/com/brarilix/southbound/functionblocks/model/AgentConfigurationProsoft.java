package com.brarilix.southbound.functionblocks.model;

import java.util.UUID;

import lombok.Getter;

/**
 * The device as the Prosoft discovery knows it: where it was seen, its serial and MAC.
 */
@Getter
public class AgentConfigurationProsoft extends AgentConfiguration {

  private final String networkInterface;
  private final String serialNumber;
  private final String macAddress;

  public AgentConfigurationProsoft(UUID deviceId, String networkInterface, String serialNumber, String macAddress) {
    super(deviceId, null);
    this.networkInterface = networkInterface;
    this.serialNumber = serialNumber;
    this.macAddress = macAddress;
  }
}
