/*
 * Copies a Prosoft scan answer into a result agent. The device's identity fields are taken as they
 * are, and each named port's address is copied into its own ProsoftResultAddress. As a result, the
 * agent keeps no Prosoft protocol objects.
 */
package com.brarilix.southbound.discovery.prosoft;

import com.brarilix.southbound.discovery.ResultAgent;
import com.brarilix.southbound.gateway.protocol.prosoft.ProsoftAddress;
import com.brarilix.southbound.gateway.protocol.prosoft.ProsoftResponse;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A device that answered the Prosoft scan, with its addresses by port name.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ProsoftResultAgent extends ResultAgent {

  private String networkInterface;
  private String serialNumber;
  private String productType;
  private String productName;
  /**
   * Keyed by the port name as reported in the response; only the constructor fills it.
   */
  private Map<String, ProsoftResultAddress> ports = new HashMap<>();

  public ProsoftResultAgent(ProsoftResponse response) {
    this.networkInterface = response.getNetworkInterface();
    this.serialNumber = response.getSerialNumber();
    this.productType = response.getProductType();
    this.productName = response.getProductName();
    // Each ProsoftAddress is copied field by field into a new ProsoftResultAddress under the same
    // name.
    response.getPorts().forEach((name, address) -> ports.put(name, new ProsoftResultAddress(address)));
  }

  /**
   * A field-by-field copy of one port's MAC address, IP address, netmask and port number.
   */
  @Data
  public static class ProsoftResultAddress {
    private String macAddress;
    private InetAddress ipAddress;
    private InetAddress netmask;
    private int port;

    public ProsoftResultAddress(ProsoftAddress address) {
      this.macAddress = address.getMacAddress();
      this.ipAddress = address.getIpAddress();
      this.netmask = address.getNetmask();
      this.port = address.getPort();
    }
  }
}
