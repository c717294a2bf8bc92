/*
 * Converts between the planner's topology model (devices, groups, connections, interfaces,
 * topologies and their settings) and the DTO and v0 data types, and copies or overwrites model
 * objects. The to…Dto and to… methods build a new object field by field and map nested values
 * through the small helpers at the end. The clone methods rebuild value objects but share network
 * references and the entries of supporting collections, while the update methods write a source
 * into an existing target in place. Copying a connection goes through clone(Interface), then
 * clone(Device), then cloneGroup, so each end device and its group is copied. Most methods return
 * null for null input.
 */
package com.brarilix.planner.controllers.model.topology;

import com.brarilix.data.topology.v0.Link;
import com.brarilix.data.topology.v0.Node;
import com.brarilix.planner.model.base.Network;
import com.brarilix.planner.model.base.TerminationPoint;
import com.brarilix.planner.model.base.subnet.GatewaySettings;
import com.brarilix.planner.model.base.subnet.Ipv4Settings;
import com.brarilix.planner.model.base.topology.Connection;
import com.brarilix.planner.model.base.topology.Connectivity;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Group;
import com.brarilix.planner.model.base.topology.Interface;
import com.brarilix.planner.model.base.topology.PartialTopology;
import com.brarilix.planner.model.base.topology.PortInfo;
import com.brarilix.planner.model.base.topology.Topology;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Holds no fields, so calls share no state and can be made in any order.
 */
@Component
public class TopologyMapperImpl implements TopologyMapper {

    @Override
    public ConnectionDto toConnectionDto(Connection connection) {
        if (connection == null) {
            return null;
        }

        ConnectionDto connectionDto = new ConnectionDto();

        connectionDto.setSource(connectionSourceNodeId(connection));
        connectionDto.setTarget(connectionDestinationNodeId(connection));
        connectionDto.setId(connection.getId());
        connectionDto.setName(connection.getName());
        connectionDto.setSourcePort(clone(connection.getSourcePort()));
        connectionDto.setTargetPort(clone(connection.getTargetPort()));

        return connectionDto;
    }

    @Override
    public ConnectionDto toConnectionDto(Link link) {
        if (link == null) {
            return null;
        }

        ConnectionDto connectionDto = new ConnectionDto();

        connectionDto.setName(link.getLabel());
        if (link.getSourceNodeId() != null) {
            connectionDto.setSource(UUID.fromString(link.getSourceNodeId()));
        }
        if (link.getTargetNodeId() != null) {
            connectionDto.setTarget(UUID.fromString(link.getTargetNodeId()));
        }
        if (link.getId() != null) {
            connectionDto.setId(UUID.fromString(link.getId()));
        }

        return connectionDto;
    }

    @Override
    public Interface toInterface(Topology topology, Device device) {
        if (topology == null && device == null) {
            return null;
        }

        Network net = null;
        net = topology;

        Device device1 = null;
        device1 = clone(device);

        Interface _interface = new Interface(net, device1);

        return _interface;
    }

    @Override
    public DeviceDto toDeviceDto(Ipv4Settings ipv4, Set<GatewaySettings> gwSettings, Device device) {
        if (ipv4 == null && gwSettings == null && device == null) {
            return null;
        }

        DeviceDto.DeviceDtoBuilder deviceDto = DeviceDto.builder();

        if (device != null) {
            deviceDto.type(device.getDeviceType());
            deviceDto.image(device.getImageId());
            deviceDto.name(device.getName());
            deviceDto.id(device.getId());
            deviceDto.description(device.getDescription());
            deviceDto.productCode(device.getProductCode());
            deviceDto.system(toSysDto(device.getSystem()));
            deviceDto.ipv6(ipv6ToIpv6Dto(device.getIpv6()));
        }
        deviceDto.ipv4(toIpv4Dto(ipv4));
        // Each gateway becomes one string through toIpV4; two gateways giving the same string
        // collapse into one entry.
        deviceDto.gwAddresses(gatewaySettingsSetToStringSet(gwSettings));

        return deviceDto.build();
    }

    @Override
    public Ipv4Dto toIpv4Dto(Ipv4Settings ipv4) {
        if (ipv4 == null) {
            return null;
        }

        Ipv4Dto ipv4Dto = new Ipv4Dto();

        ipv4Dto.setAddress(ipv4.getAddress());
        ipv4Dto.setPrefix(ipv4.getPrefix());
        ipv4Dto.setGateway(ipv4.getGateway());

        return ipv4Dto;
    }

    @Override
    public DeviceDto toDeviceDto(Node node) {
        if (node == null) {
            return null;
        }

        DeviceDto.DeviceDtoBuilder deviceDto = DeviceDto.builder();

        deviceDto.system(nodeToSysDto(node));
        deviceDto.name(node.getSystemName());
        if (node.getId() != null) {
            deviceDto.id(UUID.fromString(node.getId()));
        }
        deviceDto.productCode(node.getProductCode());

        return deviceDto.build();
    }

    @Override
    public DeviceDto.SysDto toSysDto(Device.Sys system) {
        if (system == null) {
            return null;
        }

        DeviceDto.SysDto sysDto = new DeviceDto.SysDto();

        sysDto.setName(system.getName());
        sysDto.setContact(system.getContact());

        return sysDto;
    }

    @Override
    public TopologyDto toTopologyBaseDto(Topology topology) {
        if (topology == null) {
            return null;
        }

        TopologyDto topologyDto = new TopologyDto();

        topologyDto.setId(topology.getId());

        return topologyDto;
    }

    @Override
    public Topology toTopologyBase(TopologyDto topologyDto) {
        if (topologyDto == null) {
            return null;
        }

        Topology topology = new Topology();

        if (topologyDto.getId() != null) {
            topology.setId(topologyDto.getId());
        }

        return topology;
    }

    @Override
    public Device toDevice(DeviceDto device) {
        if (device == null) {
            return null;
        }

        Device device1 = new Device();

        device1.setDeviceType(device.getType());
        device1.setImageId(device.getImage());
        device1.setId(device.getId());
        device1.setName(device.getName());
        device1.setDescription(device.getDescription());
        device1.setProductCode(device.getProductCode());
        device1.setSystem(sysDtoToSys(device.getSystem()));
        device1.setIpv6(ipv6DtoToIpv6(device.getIpv6()));

        return device1;
    }

    @Override
    public Device updateDevice(Device source, Device target) {
        if (source == null) {
            return target;
        }

        target.setNetwork(source.getNetwork());
        // When target already has a set, it is cleared and refilled, so other holders of that same
        // set object see the change; for example target {A,B} with source {C} leaves the same set
        // holding {C}. A null source set replaces target's set with null. When target has no set,
        // it gets a new LinkedHashSet copy in source's iteration order.
        if (target.getSupportingNodes() != null) {
            Set<com.brarilix.planner.model.base.Node<Network>> set = source.getSupportingNodes();
            if (set != null) {
                target.getSupportingNodes().clear();
                target.getSupportingNodes().addAll(set);
            }
            else {
                target.setSupportingNodes(null);
            }
        }
        else {
            Set<com.brarilix.planner.model.base.Node<Network>> set = source.getSupportingNodes();
            if (set != null) {
                target.setSupportingNodes(new LinkedHashSet<com.brarilix.planner.model.base.Node<Network>>(set));
            }
        }
        target.setDeviceType(source.getDeviceType());
        target.setName(source.getName());
        target.setDescription(source.getDescription());
        target.setProductCode(source.getProductCode());
        target.setImageId(source.getImageId());
        // System and ipv6 are rebuilt through their builders, so target and source do not share
        // these value objects afterwards.
        target.setSystem(clone(source.getSystem()));
        target.setIpv6(clone(source.getIpv6()));

        return target;
    }

    @Override
    public void updateGroup(Group source, Group target) {
        if (source == null) {
            return;
        }

        if (target.getDevices() != null) {
            Set<UUID> set = source.getDevices();
            if (set != null) {
                target.getDevices().clear();
                target.getDevices().addAll(set);
            }
            else {
                target.setDevices(null);
            }
        }
        else {
            Set<UUID> set = source.getDevices();
            if (set != null) {
                target.setDevices(new LinkedHashSet<UUID>(set));
            }
        }
        target.setName(source.getName());
        target.setDescription(source.getDescription());
        target.setImage(source.getImage());
        // The map container is refilled or newly created, but its values are the same objects as
        // in source.
        if (target.getCharacteristic() != null) {
            Map<String,Object> map = source.getCharacteristic();
            if (map != null) {
                target.getCharacteristic().clear();
                target.getCharacteristic().putAll(map);
            }
            else {
                target.setCharacteristic(null);
            }
        }
        else {
            Map<String,Object> map = source.getCharacteristic();
            if (map != null) {
                target.setCharacteristic(new LinkedHashMap<String,Object>(map));
            }
        }
    }

    @Override
    public void updateConnection(Connection source, Connection target) {
        if (source == null) {
            return;
        }

        target.setNetwork(source.getNetwork());
        target.setDestination(clone(source.getDestination()));
        target.setSource(clone(source.getSource()));
        if (target.getSupportingLinks() != null) {
            Set<com.brarilix.planner.model.base.Link<?>> set = source.getSupportingLinks();
            if (set != null) {
                target.getSupportingLinks().clear();
                target.getSupportingLinks().addAll(set);
            }
            else {
                target.setSupportingLinks(null);
            }
        }
        else {
            Set<com.brarilix.planner.model.base.Link<?>> set = source.getSupportingLinks();
            if (set != null) {
                target.setSupportingLinks(new LinkedHashSet<com.brarilix.planner.model.base.Link<?>>(set));
            }
        }
        target.setName(source.getName());
        target.setSourcePort(clone(source.getSourcePort()));
        target.setTargetPort(clone(source.getTargetPort()));
    }

    @Override
    public Group cloneGroup(Group source) {
        if (source == null) {
            return null;
        }

        Group group = new Group();

        group.setId(source.getId());
        Set<UUID> set = source.getDevices();
        if (set != null) {
            group.setDevices(new LinkedHashSet<UUID>(set));
        }
        group.setName(source.getName());
        group.setDescription(source.getDescription());
        group.setImage(source.getImage());
        Map<String,Object> map = source.getCharacteristic();
        if (map != null) {
            group.setCharacteristic(new LinkedHashMap<String,Object>(map));
        }

        return group;
    }

    @Override
    public Connection clone(Connection connection) {
        if (connection == null) {
            return null;
        }

        Connection connection1 = new Connection();

        connection1.setId(connection.getId());
        connection1.setNetwork(connection.getNetwork());
        // The two ends are cloned separately, so a connection whose source and destination hold
        // the same Device yields two distinct Device copies.
        connection1.setDestination(clone(connection.getDestination()));
        connection1.setSource(clone(connection.getSource()));
        Set<com.brarilix.planner.model.base.Link<?>> set = connection.getSupportingLinks();
        if (set != null) {
            connection1.setSupportingLinks(new LinkedHashSet<com.brarilix.planner.model.base.Link<?>>(set));
        }
        connection1.setName(connection.getName());
        connection1.setSourcePort(clone(connection.getSourcePort()));
        connection1.setTargetPort(clone(connection.getTargetPort()));

        return connection1;
    }

    @Override
    public PortInfo clone(PortInfo portInfo) {
        if (portInfo == null) {
            return null;
        }

        PortInfo.PortInfoBuilder portInfo1 = PortInfo.of();

        portInfo1.module(portInfo.getModule());
        portInfo1.portNumber(portInfo.getPortNumber());
        portInfo1.portType(portInfo.getPortType());

        return portInfo1.build();
    }

    @Override
    public Interface clone(Interface _interface) {
        if (_interface == null) {
            return null;
        }

        Network net = null;
        Device device = null;

        net = _interface.getNetwork();
        device = clone(_interface.getNode());

        Interface _interface1 = new Interface(net, device);

        _interface1.setId(_interface.getId());
        Set<TerminationPoint<Device,Network>> set = _interface.getSupportingTerminationPoints();
        if (set != null) {
            _interface1.setSupportingTerminationPoints(new LinkedHashSet<TerminationPoint<Device,Network>>(set));
        }

        return _interface1;
    }

    @Override
    public Device clone(Device device) {
        if (device == null) {
            return null;
        }

        Device device1 = new Device();

        device1.setId(device.getId());
        device1.setNetwork(device.getNetwork());
        Set<com.brarilix.planner.model.base.Node<Network>> set = device.getSupportingNodes();
        if (set != null) {
            device1.setSupportingNodes(new LinkedHashSet<com.brarilix.planner.model.base.Node<Network>>(set));
        }
        device1.setGroup(cloneGroup(device.getGroup()));
        device1.setDeviceType(device.getDeviceType());
        device1.setName(device.getName());
        device1.setDescription(device.getDescription());
        device1.setProductCode(device.getProductCode());
        device1.setImageId(device.getImageId());
        device1.setSystem(clone(device.getSystem()));
        device1.setIpv6(clone(device.getIpv6()));

        return device1;
    }

    @Override
    public Ipv4Settings clone(Ipv4Settings ipv4) {
        if (ipv4 == null) {
            return null;
        }

        Ipv4Settings.Ipv4SettingsBuilder ipv4Settings = Ipv4Settings.builder();

        ipv4Settings.name(ipv4.getName());
        ipv4Settings.networkAddress(ipv4.getNetworkAddress());
        ipv4Settings.address(ipv4.getAddress());
        ipv4Settings.prefix(ipv4.getPrefix());
        ipv4Settings.gateway(ipv4.getGateway());
        ipv4Settings.dnsServer(ipv4.getDnsServer());
        ipv4Settings.subnetMask(ipv4.getSubnetMask());

        return ipv4Settings.build();
    }

    @Override
    public Device.Ipv6 clone(Device.Ipv6 ipv6) {
        if (ipv6 == null) {
            return null;
        }

        Device.Ipv6.Ipv6Builder ipv61 = Device.Ipv6.builder();

        ipv61.address(ipv6.getAddress());
        ipv61.prefix(ipv6.getPrefix());

        return ipv61.build();
    }

    @Override
    public Device.Sys clone(Device.Sys sys) {
        if (sys == null) {
            return null;
        }

        Device.Sys.SysBuilder sys1 = Device.Sys.builder();

        sys1.name(sys.getName());
        sys1.contact(sys.getContact());

        return sys1.build();
    }

    /**
     * The DTO's devices are a general Collection, and copying them into a LinkedHashSet drops
     * duplicates while keeping first-seen order; for example [a, b, a] becomes {a, b}.
     */
    @Override
    public Group toGroup(GroupDto group) {
        if (group == null) {
            return null;
        }

        Group group1 = new Group();

        group1.setId(group.getId());
        Collection<UUID> collection = group.getDevices();
        if (collection != null) {
            group1.setDevices(new LinkedHashSet<UUID>(collection));
        }
        group1.setName(group.getName());
        group1.setDescription(group.getDescription());
        group1.setImage(group.getImage());
        Map<String,Object> map = group.getCharacteristic();
        if (map != null) {
            group1.setCharacteristic(new LinkedHashMap<String,Object>(map));
        }

        return group1;
    }

    @Override
    public GroupDto toGroupDto(Group group) {
        if (group == null) {
            return null;
        }

        GroupDto.GroupDtoBuilder groupDto = GroupDto.builder();

        groupDto.id(group.getId());
        groupDto.name(group.getName());
        groupDto.image(group.getImage());
        groupDto.description(group.getDescription());
        Set<UUID> set = group.getDevices();
        if (set != null) {
            groupDto.devices(new ArrayList<UUID>(set));
        }
        Map<String,Object> map = group.getCharacteristic();
        if (map != null) {
            groupDto.characteristic(new LinkedHashMap<String,Object>(map));
        }

        return groupDto.build();
    }

    @Override
    public ConnectivityDto toConnectivityDto(Connectivity connection) {
        if (connection == null) {
            return null;
        }

        ConnectivityDto.ConnectivityDtoBuilder connectivityDto = ConnectivityDto.builder();

        Set<UUID> set = connection.getUnconnected();
        if (set != null) {
            connectivityDto.unconnected(new LinkedHashSet<UUID>(set));
        }
        List<Set<UUID>> list = connection.getConnected();
        if (list != null) {
            connectivityDto.connected(new ArrayList<Set<UUID>>(list));
        }

        return connectivityDto.build();
    }

    @Override
    public PartialTopologyDto toPartialTopologyDto(PartialTopology topo) {
        if (topo == null) {
            return null;
        }

        PartialTopologyDto partialTopologyDto = new PartialTopologyDto();

        Set<UUID> set = topo.getRequested();
        if (set != null) {
            partialTopologyDto.setRequested(new LinkedHashSet<UUID>(set));
        }
        Set<UUID> set1 = topo.getNodes();
        if (set1 != null) {
            partialTopologyDto.setNodes(new LinkedHashSet<UUID>(set1));
        }
        Set<UUID> set2 = topo.getEdges();
        if (set2 != null) {
            partialTopologyDto.setEdges(new LinkedHashSet<UUID>(set2));
        }

        return partialTopologyDto;
    }

    /**
     * Walks from the connection to its source interface, then its device, then the id, and returns
     * null at the first missing step.
     */
    private UUID connectionSourceNodeId(Connection connection) {
        if (connection == null) {
            return null;
        }
        Interface source = connection.getSource();
        if (source == null) {
            return null;
        }
        Device node = source.getNode();
        if (node == null) {
            return null;
        }
        UUID id = node.getId();
        if (id == null) {
            return null;
        }
        return id;
    }

    /**
     * Same walk as the source helper, starting from the destination interface.
     */
    private UUID connectionDestinationNodeId(Connection connection) {
        if (connection == null) {
            return null;
        }
        Interface destination = connection.getDestination();
        if (destination == null) {
            return null;
        }
        Device node = destination.getNode();
        if (node == null) {
            return null;
        }
        UUID id = node.getId();
        if (id == null) {
            return null;
        }
        return id;
    }

    protected Set<String> gatewaySettingsSetToStringSet(Set<GatewaySettings> set) {
        if (set == null) {
            return null;
        }

        // Sizes the set to size / 0.75 + 1 with a floor of 16, so it does not resize while filling
        // at the default load factor; for example 30 gateways give 40 + 1 = 41, while 5 give 7 and
        // so the floor of 16.
        Set<String> set1 = new LinkedHashSet<String>(Math.max( (int) ( set.size() / .75f ) + 1, 16 ));
        for (GatewaySettings gatewaySettings : set) {
            set1.add(toIpV4(gatewaySettings));
        }

        return set1;
    }

    /**
     * Copies address and prefix into a new Ipv6Dto.
     */
    protected Ipv6Dto ipv6ToIpv6Dto(Device.Ipv6 ipv6) {
        if (ipv6 == null) {
            return null;
        }

        Ipv6Dto ipv6Dto = new Ipv6Dto();

        ipv6Dto.setAddress(ipv6.getAddress());
        ipv6Dto.setPrefix(ipv6.getPrefix());

        return ipv6Dto;
    }

    /**
     * Unlike toSysDto, this also fills location from the node's system location.
     */
    protected DeviceDto.SysDto nodeToSysDto(Node node) {
        if (node == null) {
            return null;
        }

        DeviceDto.SysDto sysDto = new DeviceDto.SysDto();

        sysDto.setName(node.getSystemName());
        sysDto.setLocation(node.getSystemLocation());
        sysDto.setContact(node.getSystemContact());

        return sysDto;
    }

    /**
     * Location is not read, so a Node-to-DeviceDto-to-Device round trip loses the system location.
     */
    protected Device.Sys sysDtoToSys(DeviceDto.SysDto sysDto) {
        if (sysDto == null) {
            return null;
        }

        Device.Sys.SysBuilder sys = Device.Sys.builder();

        sys.name(sysDto.getName());
        sys.contact(sysDto.getContact());

        return sys.build();
    }

    /**
     * Rebuilds the model Ipv6 value from the DTO's address and prefix.
     */
    protected Device.Ipv6 ipv6DtoToIpv6(Ipv6Dto ipv6Dto) {
        if (ipv6Dto == null) {
            return null;
        }

        Device.Ipv6.Ipv6Builder ipv6 = Device.Ipv6.builder();

        ipv6.address(ipv6Dto.getAddress());
        ipv6.prefix(ipv6Dto.getPrefix());

        return ipv6.build();
    }
}
