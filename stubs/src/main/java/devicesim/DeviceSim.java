// Stands in for network switches: the device stand-in program. No switch is at hand, so this
// program simulates the devices listed in a JSON file and answers on each device's address as
// the device wire contract (DEVICE-API.md) describes (HiDiscovery, Prosoft, MIB over HTTPS, management API).
// Run it only inside the network namespace that stubs/netns-run.sh makes.
//
// Usage: java -cp ... devicesim.DeviceSim devices.json
//   -Ddevicesim.interface=d1   interface the device addresses are put on ("" = they are there already)
//   -Dhidiscovery.port=51973   HiDiscovery UDP port
// A device with address 0.0.0.0 has no IPv4 address: it answers HiDiscovery scans and serves its
// management API on its link-local IPv6 address (from its MAC) on the interface.
// Prints "devicesim ready" once every device answers.
package devicesim;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class DeviceSim {

    static final int PROSOFT_PORT = 50000;

    private final String networkInterface = System.getProperty("devicesim.interface", "d1");
    private final List<SimDevice> devices = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: DeviceSim <devices.json>");
            System.exit(2);
        }
        new DeviceSim().run(SimDevice.JSON.readValue(new File(args[0]), DeviceConfig.File.class));
    }

    private void run(DeviceConfig.File file) throws Exception {
        Path workDir = Files.createTempDirectory("devicesim");
        for (DeviceConfig cfg : file.devices) {
            SimDevice device = new SimDevice(cfg, this, workDir);
            if (device.address().isAnyLocalAddress()) {
                // a device without an IPv4 address is reached on its link-local IPv6 address only
                ip(List.of("ip", "addr", "add", SimDevice.linkLocal(cfg.mac) + "/64", "dev", networkInterface, "nodad"));
            } else {
                ip("add", device.address(), cfg.netmask);
            }
            devices.add(device);
        }
        Files.delete(workDir);
        for (SimDevice device : devices) {
            device.start();
        }
        // broadcasts reach these wildcard sockets; each device answers from its own address
        receive(bind(new InetSocketAddress(Integer.getInteger("hidiscovery.port", 51973))), p -> {
            for (SimDevice device : devices) {
                device.onHiDiscovery(p, false);
            }
        });
        receive(bind(new InetSocketAddress(PROSOFT_PORT)), p -> {
            String request = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8);
            for (SimDevice device : devices) {
                device.onProsoft(request, p.getSocketAddress());
            }
        });
        System.out.println("devicesim ready: " + devices.size() + " devices");
    }

    SimDevice byChassisId(String chassisId) {
        return devices.stream().filter(d -> d.cfg.mac.equalsIgnoreCase(chassisId)).findFirst().orElse(null);
    }

    /** Adds ("add") or removes ("del") a device address on the interface. */
    void ip(String op, InetAddress address, String netmask) {
        if (networkInterface.isEmpty()) {
            return;
        }
        int prefix = Integer.bitCount(java.nio.ByteBuffer.wrap(SimDevice.ipv4(netmask).getAddress()).getInt());
        List<String> cmd = new ArrayList<>(List.of("ip", "addr", op, address.getHostAddress() + "/" + prefix));
        if ("add".equals(op)) {
            cmd.addAll(List.of("brd", "+"));
        }
        cmd.addAll(List.of("dev", networkInterface));
        ip(cmd);
    }

    /** Announces the address with one gratuitous ARP, as a device that takes it on does; does not wait. */
    void announce(InetAddress address) {
        SimDevice.EXECUTOR.execute(() -> ip(List.of("arping", "-q", "-U", "-c", "1", "-I", networkInterface, address.getHostAddress())));
    }

    String networkInterface() {
        return networkInterface;
    }

    private void ip(List<String> cmd) {
        if (networkInterface.isEmpty()) {
            return;
        }
        try {
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            if (p.waitFor() != 0) {
                System.err.println("failed: " + String.join(" ", cmd));
            }
        } catch (IOException e) {
            System.err.println("failed: " + String.join(" ", cmd) + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A UDP socket that may share its port with the wildcard one (SO_REUSEADDR on both). */
    static DatagramSocket bind(InetSocketAddress local) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(local);
        return socket;
    }

    /** Reads datagrams on a thread of its own until the socket is closed. */
    static void receive(DatagramSocket socket, Consumer<DatagramPacket> handler) {
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                try {
                    handler.accept(packet);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, "udp-" + socket.getLocalSocketAddress());
        thread.start();
    }
}
