/*
 * Copies a HiDiscovery answer from the gateway into a result agent, one field per response getter,
 * with the device id stored as uuid. The gateway's HiDiscovery mode is mapped by enum name onto
 * the function blocks' HiDiscoveryMode. When the answer reports no mode, the field stays
 * READ_ONLY.
 */
package com.brarilix.southbound.discovery.hidiscovery;

import com.brarilix.southbound.discovery.ResultAgent;
import com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryMode;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryResponse;

import java.net.InetAddress;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A device that answered HiDiscovery, field for field as the gateway reported it.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class HiDiscoveryResultAgent extends ResultAgent {

  private String networkInterface;
  private String uuid;
  private String systemName;
  private String productDescription;
  private String firmwareVersion;
  private String macAddress;
  private InetAddress ipv4Address;
  private Integer ipv4Prefix;
  private InetAddress ipv4Gateway;
  private String networkProtocol;
  private String ipv6LinkLocalAddress;
  private Boolean signaling;
  private Boolean needsPasswordChange;
  /**
   * READ_ONLY remains unless the response carries a mode; only the constructor's null check
   * overwrites it.
   */
  private HiDiscoveryMode hiDiscoveryMode = HiDiscoveryMode.READ_ONLY;

  public HiDiscoveryResultAgent(HiDiscoveryResponse response) {
    this.networkInterface = response.getNetworkInterface();
    this.uuid = response.getDeviceId();
    this.systemName = response.getSystemName();
    this.productDescription = response.getProductDescription();
    this.firmwareVersion = response.getFirmwareVersion();
    this.macAddress = response.getMacAddress();
    this.ipv4Address = response.getIpv4Address();
    this.ipv4Prefix = response.getIpv4Prefix();
    this.ipv4Gateway = response.getIpv4Gateway();
    this.networkProtocol = response.getNetworkProtocol();
    this.ipv6LinkLocalAddress = response.getIpv6LinkLocalAddress();
    this.signaling = response.getSignaling();
    this.needsPasswordChange = response.getNeedsPasswordChange();
    if (response.getHiDiscoveryMode() != null) {
      // The mapping goes by constant name, so valueOf throws IllegalArgumentException for a name
      // HiDiscoveryMode lacks. Inside DiscoveryBlock's map, that exception ends the discovery
      // Flux.
      this.hiDiscoveryMode = HiDiscoveryMode.valueOf(response.getHiDiscoveryMode().name());
    }
  }
}
