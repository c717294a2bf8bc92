// Stand-in for the outside hmi device library (hmi.network.base.types.MacAddress): a MAC address
// value, printed in colon form.
package hmi.network.base.types;

import java.util.Arrays;
import java.util.HexFormat;

public final class MacAddress {

    public static final MacAddress NULL_ADDRESS = new MacAddress("00:00:00:00:00:00");

    private final byte[] bytes;

    /**
     * Accepts 12 hex digits, bare or separated by ':', '-', '.' or spaces.
     */
    public MacAddress(String mac) {
        String hex = mac.replaceAll("[:\\-. ]", "");
        if (hex.length() != 12) {
            throw new IllegalArgumentException("not a MAC address: " + mac);
        }
        this.bytes = HexFormat.of().parseHex(hex);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress other && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /**
     * Lower-case colon form, e.g. 00:1a:2b:3c:4d:5e.
     */
    @Override
    public String toString() {
        return HexFormat.ofDelimiter(":").formatHex(bytes);
    }
}
