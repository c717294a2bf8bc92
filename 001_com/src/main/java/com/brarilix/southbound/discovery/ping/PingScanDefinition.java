/*
 * Turns a list of addresses into one ICMP request each, filling a null timeout or count from the
 * IcmpRequest defaults.
 */
package com.brarilix.southbound.discovery.ping;

import com.brarilix.southbound.discovery.DiscoveryDefinition;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.icmp.IcmpRequest;

import java.net.InetAddress;
import java.util.List;
import java.util.Optional;

/**
 * Pings every address; a null timeout (ms) or count takes the gateway's ping default.
 */
public class PingScanDefinition extends DiscoveryDefinition {

  private final List<InetAddress> addresses;
  private final Long timeout;
  private final Integer count;

  public PingScanDefinition(List<InetAddress> addresses, Long timeout, Integer count) {
    this.addresses = addresses;
    this.timeout = timeout;
    this.count = count;
  }

  @Override
  public List<Request> toRequests() {
    // The explicit Request type argument lets a stream of IcmpRequest collect into a
    // List<Request>. The list keeps the order of addresses, and an empty address list gives no
    // requests.
    return addresses.stream()
        .<Request>map(address -> new IcmpRequest(address,
            Optional.ofNullable(timeout).orElse(IcmpRequest.DEFAULT_PING_TIMEOUT),
            Optional.ofNullable(count).orElse(IcmpRequest.DEFAULT_PING_COUNT)))
        .toList();
  }
}
