// Stand-in for the outside hmi device library (hmi.network.hidiscovery.v2.NetworkServiceDatagram):
// HiDiscovery over UDP on one network interface. Wire format as DEVICE-API.md section 1: one JSON
// object per datagram to the port of the system property hidiscovery.port (default 51973).
package hmi.network.hidiscovery.v2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class NetworkServiceDatagram {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    // each exchange blocks on its socket for up to the timeout, so it gets a thread of its own
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "hidiscovery");
        thread.setDaemon(true);
        return thread;
    });

    private final NetworkInterface networkInterface;
    private final int timeout;

    /**
     * @param timeout ms: how long a scan collects answers, and how long get and set wait for one
     */
    public NetworkServiceDatagram(NetworkInterface networkInterface, int timeout) {
        this.networkInterface = networkInterface;
        this.timeout = timeout;
    }

    /**
     * Broadcasts a scan and hands every answering device to the consumer until the timeout. The
     * stage completes with the number of answers, or exceptionally when the interface has no IPv4
     * broadcast address or the socket fails.
     */
    public CompletionStage<Integer> scan(Optional<Consumer<HiDiscoveryDevice>> consumer,
                                         HiDiscoveryService.DataFormat dataFormat) {
        ObjectNode message = MAPPER.createObjectNode().put("op", "scan");
        return CompletableFuture.supplyAsync(() -> {
            InterfaceAddress address = ipv4Address();
            try (DatagramSocket socket = open(address)) {
                send(socket, message, address.getBroadcast());
                int answers = 0;
                long end = System.currentTimeMillis() + timeout;
                for (JsonNode answer; (answer = receive(socket, end)) != null; answers++) {
                    HiDiscoveryDevice device = HiDiscoveryDevice.fromJson(answer);
                    consumer.ifPresent(c -> c.accept(device));
                }
                return answers;
            } catch (IOException e) {
                throw new IllegalStateException("HiDiscovery scan on " + networkInterface.getName() + " failed", e);
            }
        }, EXECUTOR);
    }

    /**
     * Asks the device for its attributes; the consumer gets its answer. Completes with true when
     * the device answered, false on timeout.
     */
    public CompletableFuture<Boolean> get(InetAddress address, Optional<Consumer<HiDiscoveryDevice>> consumer,
                                          HiDiscoveryDevice device) {
        ObjectNode message = MAPPER.createObjectNode().put("op", "get").put("uuid", device.getUuid());
        return exchange(address, message, device.getUuid(), consumer);
    }

    /**
     * Sends the attributes set on device (an empty clone with the changes) to the device; the
     * consumer gets its answer with its attributes after the change. Completes with true when the
     * device answered, false on timeout.
     */
    public CompletableFuture<Boolean> set(InetAddress address, Optional<Consumer<HiDiscoveryDevice>> consumer,
                                          HiDiscoveryDevice device) {
        ObjectNode message = MAPPER.createObjectNode().put("op", "set").put("uuid", device.getUuid());
        message.set("attributes", device.attributesToJson());
        return exchange(address, message, device.getUuid(), consumer);
    }

    /**
     * Sends to the device's address, or to the interface's broadcast address when that is not
     * known, and waits for the answer that carries the uuid.
     */
    private CompletableFuture<Boolean> exchange(InetAddress target, ObjectNode message, String uuid,
                                                Optional<Consumer<HiDiscoveryDevice>> consumer) {
        return CompletableFuture.supplyAsync(() -> {
            InterfaceAddress address = ipv4Address();
            try (DatagramSocket socket = open(address)) {
                send(socket, message, target != null ? target : address.getBroadcast());
                long end = System.currentTimeMillis() + timeout;
                for (JsonNode answer; (answer = receive(socket, end)) != null; ) {
                    if (uuid == null || uuid.equals(answer.path("uuid").asText(null))) {
                        HiDiscoveryDevice device = HiDiscoveryDevice.fromJson(answer);
                        consumer.ifPresent(c -> c.accept(device));
                        return true;
                    }
                }
                return false;
            } catch (IOException e) {
                throw new IllegalStateException("HiDiscovery " + message.get("op").asText() + " on "
                    + networkInterface.getName() + " failed", e);
            }
        }, EXECUTOR);
    }

    private InterfaceAddress ipv4Address() {
        return networkInterface.getInterfaceAddresses().stream()
            .filter(a -> a.getAddress() instanceof Inet4Address && a.getBroadcast() != null)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException(
                "network interface " + networkInterface.getName() + " has no IPv4 broadcast address"));
    }

    private static DatagramSocket open(InterfaceAddress address) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address.getAddress(), 0));
        socket.setBroadcast(true);
        return socket;
    }

    private static void send(DatagramSocket socket, ObjectNode message, InetAddress to) throws IOException {
        byte[] data = MAPPER.writeValueAsBytes(message);
        socket.send(new DatagramPacket(data, data.length, to, port()));
    }

    /**
     * The next JSON answer, or null once the time is up. Datagrams that are no JSON object are
     * skipped.
     */
    private static JsonNode receive(DatagramSocket socket, long end) throws IOException {
        byte[] buffer = new byte[65535];
        while (true) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            socket.setSoTimeout((int) left);
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            try {
                JsonNode json = MAPPER.readTree(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (json != null && json.isObject()) {
                    return json;
                }
            } catch (IOException ignored) {
                // not a JSON answer
            }
        }
    }

    private static int port() {
        return Integer.getInteger("hidiscovery.port", 51973);
    }
}
