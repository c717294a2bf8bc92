/*
 * Converts discovered topology content into a version-0 TopologyImport document made of a schema
 * version, export metadata, an inventory of nodes built from the hosts, and a topology of links
 * built from the connections. convert must build the inventory before the links, because each link
 * endpoint is found by searching that inventory's nodes and interfaces for ids created moments
 * earlier. Node details come from the device inventory service when it returns a device, and
 * otherwise from the host's own discovered name and addresses. Any RuntimeException raised on the
 * way is rethrown as a ConversionException.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.conversion.ConversionException;
import com.brarilix.conversion.topology.TopologyImportV0Converter;
import com.brarilix.data.topology.v0.Content;
import com.brarilix.data.topology.v0.Interface;
import com.brarilix.data.topology.v0.InterfaceProperties;
import com.brarilix.data.topology.v0.Inventory;
import com.brarilix.data.topology.v0.IpV4Address;
import com.brarilix.data.topology.v0.IpV4Attribute;
import com.brarilix.data.topology.v0.IpV6Address;
import com.brarilix.data.topology.v0.IpV6Attribute;
import com.brarilix.data.topology.v0.Link;
import com.brarilix.data.topology.v0.Meta;
import com.brarilix.data.topology.v0.Node;
import com.brarilix.data.topology.v0.Topology;
import com.brarilix.data.topology.v0.TopologyImport;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.TopologyContent;
import com.brarilix.explorer.services.DeviceInventoryService;
import com.brarilix.southbound.functionblocks.topology.model.TopologyConnection;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TopologyConverter implements TopologyImportV0Converter<TopologyContent> {

    /**
     * Written into every import this class produces, next to the v0 data model it fills.
     */
    public static final Integer SCHEMA_VERSION = 0;
    public static final String EXPORTED_FROM = "Brarilix Explorer";
    public static final String LABEL = "Discovered-topology.ppp";

    /**
     * Set by setter injection and used only to enrich nodes; any RuntimeException from its lookup
     * is swallowed, so the node falls back to discovered host data.
     */
    private DeviceInventoryService deviceInventoryService;

    @Autowired
    public void setDeviceInventoryService(DeviceInventoryService deviceInventoryService) {
        this.deviceInventoryService = deviceInventoryService;
    }

    @Override
    public TopologyImport convert(TopologyContent topologyContent) throws ConversionException {

        // The try covers every step, so failures such as a null host or connection list surface to
        // callers as a ConversionException that keeps the cause.
        try {
            TopologyImport result = new TopologyImport();
            List<TopologyHost> hosts = topologyContent.getHosts();
            List<TopologyConnection> connections = topologyContent.getConnections();

            result.setSchemaVersion(SCHEMA_VERSION);
            result.setMeta(getMeta());

            Content content = new Content();
            // Interface ids are random UUIDs made here, and link endpoints can only be resolved by
            // searching this same inventory, so it is passed on below.
            Inventory inventory = getInventoryFromHostList(hosts);
            content.setInventory(inventory);
            content.setTopology(getTopologyFromConnectionList(connections, inventory));
            result.setContent(content);

            return result;
        } catch (RuntimeException e) {
            // this is a generalisation of possible issues
            throw new ConversionException("Exception while converting topology ", e);
        }
    }

    private Inventory getInventoryFromHostList(List<TopologyHost> hosts) {
        Inventory inventory = new Inventory();
        List<Node> nodes = new ArrayList<>();
        // Produces one node per host in list order with no de-duplication; if two hosts share a
        // device id, interface lookups use only the first matching node.
        hosts.forEach(topologyHost -> nodes.add(getNodeFromTopologyHost(topologyHost)));
        inventory.setNodes(nodes);

        return inventory;
    }

    private Node getNodeFromTopologyHost(TopologyHost topologyHost) {
        Node result = new Node();

        // This string is exactly what getInterfaceId compares with hostId.toString() when it
        // resolves link endpoints.
        result.setId(topologyHost.getDeviceId().toString());
        result.setSystemDescription(topologyHost.getSysDescr());

        Device device = null;
        // A failed lookup is treated like an unknown device, so conversion carries on with data
        // taken from the host.
        try {
            device = deviceInventoryService.getDevice(topologyHost.getDeviceId());
        } catch (RuntimeException e) {
            // just to prevent exception from deviceInventoryService.getDevice call
        }

        // A known device supplies name, contact, location, firmware, serial number and configured
        // addresses; the system description always comes from the host.
        if (device != null) {
            result.setSystemName(device.getSystem().getName());
            result.setSystemContact(device.getSystem().getContact());
            result.setSystemLocation(device.getSystem().getLocation());
            result.setFirmwareVersion(device.getFirmwareVersion());
            result.setSerialNumber(device.getSerialNumber());
            result.setIpV4Addresses(getIpV4AddressList(device));
            result.setIpV6Addresses(getIpV6AddressList(device));
        } else {
            result.setSystemName(topologyHost.getSysName());
            // Index 0 holds the IPv4 set and index 1 the IPv6 set; these addresses carry no prefix
            // or attributes.
            Set[] addressSetArray = getAddressSetArrayForHost(topologyHost);
            result.setIpV4Addresses(new ArrayList<>(addressSetArray[0]));
            result.setIpV6Addresses(new ArrayList<>(addressSetArray[1]));
        }

        // MAC addresses and interfaces come from the host on both branches above.
        result.setMacAddresses(new ArrayList<>(topologyHost.getMacAddressStringList()));
        result.setInterfaces(getInterfaceListFromTopologyHost(topologyHost));

        return result;
    }

    private static List<Interface> getInterfaceListFromTopologyHost(TopologyHost topologyHost) {
        List<Interface> result = new ArrayList<>();

        topologyHost.getPorts().forEach(topologyPort -> {
            Interface iface = new Interface();
            // A new random id is made on each conversion, so interface ids differ between exports
            // and links must look them up rather than recompute them.
            iface.setId(UUID.randomUUID().toString());
            iface.setInterfaceIndex(topologyPort.getIfIndex());
            // The label doubles as the key for the LLDP-description lookup used when a port's
            // ifIndex is -1.
            iface.setLabel(topologyPort.getLldpLocPortDesc());

            InterfaceProperties ifaceProperties = new InterfaceProperties();
            ifaceProperties.setMaxSpeed(topologyPort.getIfSpeed());
            // The media type is upper-cased before it is mapped, so case does not matter; a null
            // media type or an unmatched value throws, and the empty catch leaves medium unset.
            try {
                ifaceProperties.setMedium(
                        InterfaceProperties.Medium.fromValue(topologyPort.getMediaType().toUpperCase()));
            } catch (RuntimeException e) {
                //set nothing
            }
            ifaceProperties.setModule(topologyPort.getModuleNo());
            ifaceProperties.setPortNumber(topologyPort.getPortNo());
            iface.setInterfaceProperties(ifaceProperties);

            result.add(iface);
        });

        return result;
    }

    /**
     * Returns at most one address, because the device holds a single IPv4 entry; a null device or
     * null IPv4 entry gives an empty list.
     */
    static List<IpV4Address> getIpV4AddressList(Device device) {
        if (device != null && device.getIpv4() != null) {
            IpV4Address ipv4Address = new IpV4Address();
            ipv4Address.setIpv4Address(device.getIpv4().getAddress());
            ipv4Address.setIpv4Prefix(device.getIpv4().getPrefix());
            ipv4Address.setIpv4Gateway(device.getIpv4().getGateway());
            Device.Ipv4.NetworkProtocol networkProtocol = device.getIpv4().getNetworkProtocol();
            IpV4Attribute ipv4Attribute;

            // NONE maps to STATIC and DHCP to DHCP; every other protocol value gets no attribute.
            switch (networkProtocol) {

                case NONE:
                    ipv4Attribute = IpV4Attribute.STATIC;
                    break;

                case DHCP:
                    ipv4Attribute = IpV4Attribute.DHCP;
                    break;

                default:
                    ipv4Attribute = null;
                    break;
            }

            // The attribute list is never left null; it is empty when no attribute applies.
            if (ipv4Attribute != null) {
                ipv4Address.setIpV4Attributes(Collections.singletonList(ipv4Attribute));
            } else {
                ipv4Address.setIpV4Attributes(Collections.emptyList());
            }

            return Collections.singletonList(ipv4Address);
        }

        return Collections.emptyList();
    }

    /**
     * Builds one entry per configured IPv6 address and marks link-local ones; a null device or a
     * null or empty list gives an empty list.
     */
    static List<IpV6Address> getIpV6AddressList(Device device) {
        if (device != null && device.getIpv6() != null && !device.getIpv6().isEmpty()) {
            List<IpV6Address> result = new ArrayList<>();

            device.getIpv6().forEach(ipv6 -> {
                IpV6Address ipv6Address = new IpV6Address();
                ipv6Address.setIpv6Address(ipv6.getAddress());
                ipv6Address.setIpv6Prefix(ipv6.getPrefix());

                if (ipv6.isLinkLocal()) {
                    ipv6Address.setIpV6Attributes(Collections.singletonList(IpV6Attribute.LINK_LOCAL));
                } else {
                    ipv6Address.setIpV6Attributes(Collections.emptyList());
                }

                result.add(ipv6Address);
            });

            return result;
        }

        return Collections.emptyList();
    }

    /**
     * Returns a two-element array with IPv4 entries at index 0 and IPv6 entries at index 1; a null
     * address set gives two empty sets, and the HashSets leave list order undefined once the
     * caller copies them.
     */
    Set<Object>[] getAddressSetArrayForHost(TopologyHost topologyHost) {
        Set<IpV4Address> ipv4AddressSet = new HashSet<>();
        Set<IpV6Address> ipv6AddressSet = new HashSet<>();
        Set<InetAddress> hostAddressSet = topologyHost.getIpAddresses();

        if (hostAddressSet != null) {
            hostAddressSet.forEach(inetAddress -> {
                // The address is stored in textual form from getHostAddress, with an empty
                // attribute list and no prefix.
                if (inetAddress instanceof Inet4Address inet4Address) {
                    IpV4Address ipv4Address = new IpV4Address();
                    ipv4Address.setIpv4Address(inet4Address.getHostAddress());
                    ipv4Address.setIpV4Attributes(Collections.emptyList());
                    ipv4AddressSet.add(ipv4Address);
                } else if (inetAddress instanceof Inet6Address inet6Address) {
                    IpV6Address ipv6Address = new IpV6Address();
                    ipv6Address.setIpv6Address(inet6Address.getHostAddress());
                    ipv6Address.setIpV6Attributes(Collections.emptyList());
                    ipv6AddressSet.add(ipv6Address);
                }
            });
        }

        return new Set[]{ipv4AddressSet, ipv6AddressSet};
    }

    /**
     * Builds one link per connection with connector1 as the source and connector2 as the target,
     * and gives each link a random id.
     */
    private Topology getTopologyFromConnectionList(List<TopologyConnection> connections, Inventory inventory) {
        Topology topology = new Topology();
        List<Link> links = new ArrayList<>();

        connections.forEach(topologyConnection -> {
            Link link = new Link();
            link.setId(UUID.randomUUID().toString());
            link.setLabel(topologyConnection.toShortInfo());
            link.setSourceNodeId(topologyConnection.connector1.host.getDeviceId().toString());

            // ifIndex -1 means unknown: look the interface up by its LLDP port description
            if (topologyConnection.connector1.port.getIfIndex() == -1) {
                // getInterfaceId returns null when no node or interface matches, and calling
                // toString on that throws, which convert reports as a ConversionException.
                link.setSourceInterfaceId(getInterfaceId(inventory, topologyConnection.connector1.host.getDeviceId(),
                        topologyConnection.connector1.port.getLldpLocPortDesc()).toString());
            } else {
                link.setSourceInterfaceId(getInterfaceId(inventory, topologyConnection.connector1.host.getDeviceId(),
                        topologyConnection.connector1.port.getIfIndex()).toString());
            }

            link.setTargetNodeId(topologyConnection.connector2.host.getDeviceId().toString());

            // The target end follows the same two rules as the source: a port with ifIndex -1 is
            // found by description, any other port by index.
            if (topologyConnection.connector2.port.getIfIndex() == -1) {
                link.setTargetInterfaceId(getInterfaceId(inventory, topologyConnection.connector2.host.getDeviceId(),
                        topologyConnection.connector2.port.getLldpLocPortDesc()).toString());
            } else {
                link.setTargetInterfaceId(getInterfaceId(inventory, topologyConnection.connector2.host.getDeviceId(),
                        topologyConnection.connector2.port.getIfIndex()).toString());
            }

            links.add(link);
        });

        topology.setLinks(links);

        return topology;
    }

    /**
     * Takes the first node whose id equals the host id string, then that node's first interface
     * with the given ifIndex; a one-element array carries the result out of the lambda, because
     * lambdas cannot assign locals.
     */
    UUID getInterfaceId(Inventory inventory, UUID hostId, int ifIndex) {
        String[] val = new String[1];
        inventory.getNodes().stream()
                .filter(node -> node.getId().equals(hostId.toString()))
                .findFirst()
                .ifPresent(node -> node.getInterfaces().stream()
                        .filter(anInterface -> anInterface.getInterfaceIndex() == ifIndex)
                        .findFirst()
                        .ifPresent(anInterface -> val[0] = anInterface.getId()));

        // Returns null when either search finds nothing or when the stored id does not parse as a
        // UUID.
        if (val[0] != null) {
            try {
                return UUID.fromString(val[0]);
            } catch (IllegalArgumentException e) {
                //set nothing
            }
        }

        return null;
    }

    /**
     * Matches the description against interface labels, which were set from the LLDP port
     * description; interfaces with a null label never match.
     */
    UUID getInterfaceId(Inventory inventory, UUID hostId, String lldpPortDescr) {
        String[] val = new String[1];
        inventory.getNodes().stream()
                .filter(node -> node.getId().equals(hostId.toString()))
                .findFirst()
                .ifPresent(node -> node.getInterfaces().stream()
                        .filter(anInterface -> lldpPortDescr.equals(anInterface.getLabel()))
                        .findFirst()
                        .ifPresent(anInterface -> val[0] = anInterface.getId()));

        if (val[0] != null) {
            try {
                return UUID.fromString(val[0]);
            } catch (IllegalArgumentException e) {
                //set nothing
            }
        }

        return null;
    }

    /**
     * The exporter name is used for both exportedFrom and exportedBy, and the timestamp is taken
     * at conversion time.
     */
    private Meta getMeta() {
        Meta meta = new Meta();
        meta.setExportedFrom(EXPORTED_FROM);
        meta.setExportedAt(new Date());
        meta.setExportedBy(EXPORTED_FROM);
        meta.setLabel(LABEL);

        return meta;
    }
}
