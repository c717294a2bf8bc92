package com.brarilix.southbound.functionblocks.topology.lldp;

import hmi.network.base.types.MacAddress;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for values read from the device's MIB (LLDP and interface tables).
 */
public final class MibUtils {

  /**
   * "Module: 1 Port: 5 - 10/100 Mbit TP" or "Module 1 Port 5".
   */
  private static final Pattern MODULE_PORT = Pattern.compile("module:?\\s*(\\d+)\\D+?port:?\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
  /**
   * "1/5", "Ethernet 1/5".
   */
  private static final Pattern SLASH = Pattern.compile("(?<![\\d/])(\\d+)/(\\d+)(?![\\d/])");

  private MibUtils() {
  }

  /**
   * Module and port number from an interface description; {0, 0} when it names neither.
   */
  public static int[] getModuleAndPortFromIfDescription(String ifDescription) {
    if (ifDescription != null) {
      for (Pattern pattern : new Pattern[]{MODULE_PORT, SLASH}) {
        Matcher matcher = pattern.matcher(ifDescription);
        if (matcher.find()) {
          return new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
        }
      }
    }
    return new int[]{0, 0};
  }

  /**
   * One form for any MAC-like id (separated by ':', '-', '.' or blanks, or bare; any case): the
   * MacAddress form, e.g. "00:1a:2b:3c:4d:5e". Any other id is returned as it is.
   */
  public static String getLldpIdFromAnyMacLikeString(String id) {
    if (id == null) {
      return null;
    }
    try {
      return new MacAddress(id.trim()).toString();
    } catch (IllegalArgumentException e) {
      return id;
    }
  }
}
