/*
 * Checks InetAddressUtility's conversion between prefix length and netmask in both directions. It
 * also checks the network info built from an address and a mask: host range bounds, subnet
 * membership, and isInRange against arbitrary bounds.
 */
package com.brarilix.southbound.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

class InetAddressUtilityTest {

  private static InetAddress ip(String text) throws UnknownHostException {
    return InetAddress.getByName(text);
  }

  @Test
  void netmasksAndPrefixLengthsConvertBothWays() throws Exception {
    assertThat(InetAddressUtility.getNetmaskFromSuffix(24)).isEqualTo(ip("255.255.255.0"));
    // A prefix of 20 means 8 + 8 + 4 one-bits, so the third octet is 11110000, which is 240.
    assertThat(InetAddressUtility.getNetmaskFromSuffix(20)).isEqualTo(ip("255.255.240.0"));
    assertThat(InetAddressUtility.getNetmaskFromSuffix(0)).isEqualTo(ip("0.0.0.0"));
    assertThat(InetAddressUtility.getSuffixFromNetmask(ip("255.255.255.128"))).isEqualTo(25);
    assertThat(InetAddressUtility.getSuffixFromNetmask(ip("255.255.255.255"))).isEqualTo(32);
  }

  @Test
  void networkInfoGivesTheHostRangeAndSubnet() throws Exception {
    var info = InetAddressUtility.getNetworkInfo(ip("10.99.0.77"), ip("255.255.255.0"));

    // In a /24 the host range leaves out the all-zero and all-one host parts, so the last octet
    // runs from 1 to 254.
    assertThat(info.getHostMin()).isEqualTo(ip("10.99.0.1"));
    assertThat(info.getHostMax()).isEqualTo(ip("10.99.0.254"));
    assertThat(info.isInSubnet(ip("10.99.0.200"))).isTrue();
    assertThat(info.isInSubnet(ip("10.99.1.2"))).isFalse();
    assertThat(InetAddressUtility.isInRange(ip("10.99.0.254"), info.getHostMin(), info.getHostMax())).isTrue();
    // The all-ones address lies just above hostMax, so it is out of range.
    assertThat(InetAddressUtility.isInRange(ip("10.99.0.255"), info.getHostMin(), info.getHostMax())).isFalse();
    // The bounds are compared as whole addresses, so an address below the lower bound is out of
    // range.
    assertThat(InetAddressUtility.isInRange(ip("192.168.0.1"), ip("10.0.0.1"), ip("10.255.255.254"))).isFalse();
  }
}
