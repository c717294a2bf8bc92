package com.brarilix.southbound.functionblocks.ipv6;

import java.net.Inet6Address;

import lombok.Data;

@Data
public class Ipv6Dto {
  private Inet6Address ipAddress;
  private Integer prefixLength;
  private Origin origin;

  /**
   * Where the address comes from (the origins of the IP-MIB).
   */
  public enum Origin {
    OTHER, MANUAL, DHCP, LINK_LAYER, RANDOM
  }
}
