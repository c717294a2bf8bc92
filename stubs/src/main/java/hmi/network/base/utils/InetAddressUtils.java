// Stand-in for the outside hmi device library (hmi.network.base.utils.InetAddressUtils): IPv4
// address helpers.
package hmi.network.base.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetAddressUtils {

    private InetAddressUtils() {
    }

    /**
     * The IPv4 netmask of a prefix length, e.g. 24 gives 255.255.255.0.
     */
    public static InetAddress getNetmaskFromSuffix(int suffix) {
        if (suffix < 0 || suffix > 32) {
            throw new IllegalArgumentException("IPv4 prefix length out of range: " + suffix);
        }
        int mask = suffix == 0 ? 0 : -1 << (32 - suffix);
        try {
            return InetAddress.getByAddress(new byte[]{
                (byte) (mask >>> 24), (byte) (mask >>> 16), (byte) (mask >>> 8), (byte) mask});
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
