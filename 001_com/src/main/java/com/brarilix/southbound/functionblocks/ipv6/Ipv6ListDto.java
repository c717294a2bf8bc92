/*
 * Holds a device's IPv6 addresses; the list starts empty, never null.
 */
package com.brarilix.southbound.functionblocks.ipv6;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Ipv6ListDto {
  private List<Ipv6Dto> addresses = new ArrayList<>();
}
