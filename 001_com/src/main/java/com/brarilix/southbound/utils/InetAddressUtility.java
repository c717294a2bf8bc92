package com.brarilix.southbound.utils;

import hmi.network.base.utils.InetAddressUtils;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.Getter;

/**
 * Netmask and range arithmetic on IPv4 (and IPv6) addresses.
 */
public final class InetAddressUtility {

  private InetAddressUtility() {
  }

  /**
   * The IPv4 netmask of a prefix length, e.g. 24 gives 255.255.255.0.
   */
  public static InetAddress getNetmaskFromSuffix(int suffix) {
    return InetAddressUtils.getNetmaskFromSuffix(suffix);
  }

  /**
   * The prefix length of a netmask: its number of one bits.
   */
  public static int getSuffixFromNetmask(InetAddress netmask) {
    return toNumber(netmask).bitCount();
  }

  /**
   * The network that address lies in under the netmask; the netmask's prefix length applies to
   * the address's own family.
   */
  public static NetworkInfo getNetworkInfo(InetAddress address, InetAddress netmask) {
    int bits = 8 * address.getAddress().length;
    int suffix = Math.min(getSuffixFromNetmask(netmask), bits);
    BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - suffix).subtract(BigInteger.ONE);
    BigInteger network = toNumber(address).andNot(hostMask);
    return new NetworkInfo(network, network.or(hostMask), address.getAddress().length);
  }

  /**
   * Whether address lies between min and max, both included; addresses of another family never
   * do.
   */
  public static boolean isInRange(InetAddress address, InetAddress min, InetAddress max) {
    if (address.getAddress().length != min.getAddress().length || address.getAddress().length != max.getAddress().length) {
      return false;
    }
    BigInteger value = toNumber(address);
    return value.compareTo(toNumber(min)) >= 0 && value.compareTo(toNumber(max)) <= 0;
  }

  private static BigInteger toNumber(InetAddress address) {
    return new BigInteger(1, address.getAddress());
  }

  private static InetAddress toAddress(BigInteger value, int length) {
    byte[] raw = value.toByteArray();
    byte[] bytes = new byte[length];
    // toByteArray may add a leading sign byte or drop leading zero bytes.
    int copy = Math.min(raw.length, length);
    System.arraycopy(raw, raw.length - copy, bytes, length - copy, copy);
    try {
      return InetAddress.getByAddress(bytes);
    } catch (UnknownHostException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * A network: its first and last address and the host range between them.
   */
  public static class NetworkInfo {

    private final BigInteger network;
    private final BigInteger broadcast;
    private final int length;
    /**
     * The first address after the network address.
     */
    @Getter
    private final InetAddress hostMin;
    /**
     * The last address before the broadcast address.
     */
    @Getter
    private final InetAddress hostMax;

    NetworkInfo(BigInteger network, BigInteger broadcast, int length) {
      this.network = network;
      this.broadcast = broadcast;
      this.length = length;
      this.hostMin = toAddress(network.add(BigInteger.ONE), length);
      this.hostMax = toAddress(broadcast.subtract(BigInteger.ONE), length);
    }

    public boolean isInSubnet(InetAddress address) {
      BigInteger value = toNumber(address);
      return address.getAddress().length == length && value.compareTo(network) >= 0 && value.compareTo(broadcast) <= 0;
    }
  }
}
