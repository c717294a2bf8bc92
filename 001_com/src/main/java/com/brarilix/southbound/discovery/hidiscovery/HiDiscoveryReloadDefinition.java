/*
 * Builds the single HiDiscovery GET request that reads one device again, addressed by its
 * HiDiscovery id and IP address, with the given timeout.
 */
package com.brarilix.southbound.discovery.hidiscovery;

import com.brarilix.southbound.discovery.DiscoveryDefinition;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryCommand;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryRequest;

import java.net.InetAddress;
import java.util.List;

/**
 * Reads one device already found by a scan again, by its HiDiscovery id.
 */
public class HiDiscoveryReloadDefinition extends DiscoveryDefinition {

  private final String deviceId;
  private final InetAddress inetAddress;
  private final int timeout;

  public HiDiscoveryReloadDefinition(String deviceId, InetAddress inetAddress, int timeout) {
    this.deviceId = deviceId;
    this.inetAddress = inetAddress;
    this.timeout = timeout;
  }

  @Override
  public List<Request> toRequests() {
    // One definition gives exactly one request, which carries id, address and timeout together;
    // the gateway's answers to it are what performDiscovery emits.
    var request = new HiDiscoveryRequest(HiDiscoveryCommand.GET);
    request.setDeviceId(deviceId);
    request.setInetAddress(inetAddress);
    request.setTimeout(timeout);
    return List.of(request);
  }
}
