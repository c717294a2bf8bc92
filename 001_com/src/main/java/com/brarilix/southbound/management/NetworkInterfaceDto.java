package com.brarilix.southbound.management;

import java.net.InetAddress;

import lombok.Data;

/**
 * A network interface of this machine, as the gateway reports it.
 */
@Data
public class NetworkInterfaceDto {
  private Integer index;
  private String name;
  private String description;
  private InetAddress ipAddress;
  private Integer prefixLength;
  private String macAddress;
}
