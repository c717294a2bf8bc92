/*
 * The IPv4 settings that HiDiscovery writes to a device: address, prefix length and gateway.
 */
package com.brarilix.southbound.functionblocks.ipv4;

import java.net.InetAddress;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Ipv4Dto {
  private InetAddress ipAddress;
  private Integer prefixLength;
  private InetAddress gateway;
}
