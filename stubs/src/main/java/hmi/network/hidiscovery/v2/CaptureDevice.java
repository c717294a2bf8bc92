// Stand-in for the outside hmi device library (hmi.network.hidiscovery.v2.CaptureDevice): which
// network interfaces of this machine discovery can use, over java.net.NetworkInterface.
package hmi.network.hidiscovery.v2;

import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class CaptureDevice {

    /**
     * Accepts interfaces that are up and not the loopback.
     */
    public static final Predicate<NetworkInterface> INTERFACE_VALIDATOR = nif -> {
        try {
            return nif.isUp() && !nif.isLoopback();
        } catch (SocketException e) {
            return false;
        }
    };

    /**
     * Accepts IPv4 addresses, the ones discovery broadcasts on.
     */
    public static final Predicate<InterfaceAddress> ADDRESS_VALIDATOR =
        address -> address.getAddress() instanceof Inet4Address;

    private CaptureDevice() {
    }

    public static Stream<NetworkInterface> networkInterfaces() {
        try {
            return NetworkInterface.networkInterfaces();
        } catch (SocketException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getDisplayName(NetworkInterface nif) {
        return nif.getDisplayName() != null ? nif.getDisplayName() : nif.getName();
    }
}
