/*
 * Lists the system's network interfaces as value objects for the backend and resolves interfaces
 * by name for protocol handlers. Listing filters the system interfaces, stores each named one in a
 * shared cache, and converts each into a NetworkInterface carrying index, display name, MAC, and
 * the first accepted address. Lookup by name for a protocol reads that cache first and only asks
 * the system on a miss. The index lookup asks the system directly and does not use the cache.
 */
package com.brarilix.southbound.gateway.management;

import com.brarilix.southbound.gateway.protocol.error.InterfaceNotAvailableException;
import com.brarilix.southbound.gateway.protocol.error.ProtocolGatewayException;

import hmi.network.hidiscovery.v2.CaptureDevice;

import java.net.SocketException;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Service providing information about the systems attached network interfaces.
 */
@Slf4j
@Component
public class NetworkInterfaceService {
    /**
     * Substituted when the system interface reports no name.
     */
    private static final String UNKNOWN_NAME = "unknown";
    /**
     * Returned when the hardware address is null or cannot be read.
     */
    static final String BLANK_MAC_ADDRESS = "00:00:00:00:00:00";
    /**
     * Returned by getNetworkInterfaceIndex when the lookup throws or finds nothing.
     */
    static final Integer NO_INTF_INDEX = 0;

    /**
     * Keyed by interface name; computeIfAbsent keeps the first instance stored for a name, so
     * later lookups return that instance.
     */
    private final ConcurrentMap<String, java.net.NetworkInterface> nifCache = new ConcurrentHashMap<>();

    /**
     * Returns the network interfaces accepted by the capture device validator, plus Belden Horizon and VPN
     * interfaces that are up.
     * 
     * @return List of network interfaces.
     */
    public List<NetworkInterface> getNetworkInterfaces() {
        return CaptureDevice
                .networkInterfaces()
                .filter(CaptureDevice.INTERFACE_VALIDATOR.or(nif -> {
                    // An interface passes if the capture device validator accepts it, or if its
                    // upper-cased display name starts with one of two fixed prefixes and it is up.
                    var name = CaptureDevice.getDisplayName(nif).toUpperCase();

                    try {
                        // isUp can throw; such an interface is logged and left out of the list.
                        return (name.startsWith("BELDEN HORIZON") || name.startsWith("VPN")) && nif.isUp();
                    } catch (SocketException e) {
                        log.warn("", e);
                        return false;
                    }
                }))
                .peek(nif -> {
                    if (nif.getName() != null) {
                        // Cache the interface by its name for later lookups.
                        synchronized (this) {
                            // Filling the cache while listing lets getNetworkInterface(String,
                            // String) reuse this instance without a new system lookup; locking on
                            // this matches that synchronized method.
                            nifCache.computeIfAbsent(nif.getName(), name -> nif);
                        }
                    }
                })
                .map(this::getNetworkInterface)
                .toList();
    }

    /**
     * Returns the index of the specified NetworkInterface or {@value #NO_INTF_INDEX} when an exception was received or
     * no interface could be found.
     * 
     * @param interfaceName name of the interface to evalate the index
     * @return index of networkInterface as int or {@value #NO_INTF_INDEX}
     */
    public Integer getNetworkInterfaceIndex(String interfaceName) {
        java.net.NetworkInterface intf;
        try {
            // Unlike the cached lookup, this asks the system every time, so a renamed or removed
            // interface is seen at once.
            intf = java.net.NetworkInterface.getByName(interfaceName);
        } catch (SocketException e) {
            log.debug("exception while evaluating " + interfaceName, e);
            return NO_INTF_INDEX;
        }
        if (intf == null) {
            log.debug("could not find interface with name " + interfaceName);
            // For example, an unknown name such as "eth9" yields 0 rather than an exception.
            return NO_INTF_INDEX;
        }

        return intf.getIndex();
    }

    private NetworkInterface getNetworkInterface(java.net.NetworkInterface input) {
        var output = new NetworkInterface();

        output.setName(input.getName() == null ? UNKNOWN_NAME : input.getName());
        output.setIndex(input.getIndex());
        output.setDescription(CaptureDevice.getDisplayName(input));
        output.setMacAddress(getMacAddress(input));
        // If no address passes the validator, ipAddress and prefixLength stay null.
        var address = input.getInterfaceAddresses().stream()
                .filter(CaptureDevice.ADDRESS_VALIDATOR)
                .findFirst()
                .orElse(null);

        if (address != null) {
            output.setIpAddress(address.getAddress());
            // The prefix length is a short, widened here; for example a /24 network gives 24.
            output.setPrefixLength((int) address.getNetworkPrefixLength());
        }

        return output;
    }

    private String getMacAddress(java.net.NetworkInterface input) {
        try {
            var mac = input.getHardwareAddress();
            if (mac == null) {
                return BLANK_MAC_ADDRESS;
            }
            // Each byte becomes two lowercase hex digits, so bytes 0x00, 0x1B, 0xAF give
            // "00:1b:af"; negative bytes still print as two digits.
            var sj = new StringJoiner(":");
            for (byte b : mac) {
                sj.add(String.format("%02x", b));
            }

            return sj.toString();
        } catch (SocketException e) {
            log.debug("exception while evaluating " + input.getName(), e);
            return BLANK_MAC_ADDRESS;
        }
    }

    public synchronized java.net.NetworkInterface getNetworkInterface(String networkInterface, String protocol)
            throws ProtocolGatewayException {
        // When getByName returns null or throws, the function yields null and ConcurrentHashMap
        // stores nothing, so the next call retries the system lookup.
        var nif = nifCache.computeIfAbsent(networkInterface, intf -> {
            try {
                return java.net.NetworkInterface.getByName(networkInterface);
            } catch (SocketException e) {
                return null;
            }
        });

        // A missing interface is reported with both the interface name and the requesting
        // protocol.
        if (nif == null) {
            throw new InterfaceNotAvailableException(networkInterface, protocol);
        }

        return nif;
    }
}
