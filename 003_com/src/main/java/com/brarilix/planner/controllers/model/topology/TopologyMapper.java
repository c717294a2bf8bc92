/*
 * Converts between the planner's topology domain model (topology, devices, connections, groups)
 * and its DTOs, as a Spring-managed MapStruct mapper that hands subnet types to SubnetMapper.
 * Abstract methods are generated field by field. The default methods add what generation cannot:
 * attaching per-element property maps, turning device references into interfaces, and assembling
 * whole graphs. toTopologyDtoWithProperties builds the base DTO, then maps each device, connection
 * and group, looking up each one's properties by id in the topology. toTopology runs the reverse
 * in a fixed order: devices first, because connections resolve their endpoints in the device map,
 * then groups, then the topology's own properties.
 */
package com.brarilix.planner.controllers.model.topology;

import com.google.common.base.Functions;
import com.google.common.collect.Streams;
import com.brarilix.data.topology.v0.Link;
import com.brarilix.data.topology.v0.Node;
import com.brarilix.planner.controllers.model.subnet.SubnetMapper;
import com.brarilix.planner.model.base.BaseId;
import com.brarilix.planner.model.base.subnet.GatewaySettings;
import com.brarilix.planner.model.base.subnet.IpUtils;
import com.brarilix.planner.model.base.subnet.Ipv4Settings;
import com.brarilix.planner.model.base.topology.Connection;
import com.brarilix.planner.model.base.topology.Connectivity;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Group;
import com.brarilix.planner.model.base.topology.Interface;
import com.brarilix.planner.model.base.topology.PartialTopology;
import com.brarilix.planner.model.base.topology.PortInfo;
import com.brarilix.planner.model.base.topology.Topology;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Triple;
import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValuePropertyMappingStrategy;

@Mapper(componentModel = "spring",
        uses = {SubnetMapper.class})
public interface TopologyMapper {
    // Each endpoint is reduced to the node id of that side's interface. Properties are left for
    // the two-argument overload to fill.
    @Mappings({
        @Mapping(target = "properties", ignore = true),
        @Mapping(source = "source.node.id", target = "source"),
        @Mapping(source = "destination.node.id", target = "target")
    })
    ConnectionDto toConnectionDto(Connection connection);

    // Maps through the generated method, then attaches the given properties. A null connection
    // yields null, and the properties are dropped.
    default ConnectionDto toConnectionDto(Connection connection, Map<String, Object> properties){
        ConnectionDto connectionDto = toConnectionDto(connection);
        if(connectionDto != null){
            connectionDto.setProperties(properties);
        }
        return connectionDto;
    }

    // Maps a link from the v0 topology data model, using its label as the edge name and its node
    // ids as endpoints.
    @Mappings({
            @Mapping(source = "label", target = "name"),
            @Mapping(source = "sourceNodeId", target = "source"),
            @Mapping(source = "targetNodeId", target = "target"),
    })
    ConnectionDto toConnectionDto(Link link);
    // Wraps a device as an interface on the given topology, with the topology as network and the
    // device as node. Id and supporting termination points are not mapped.
    @Mappings({
        @Mapping(target = "id", ignore = true),
        @Mapping(target = "network", source = "topology"),
        @Mapping(target = "node", source = "device"),
        @Mapping(target = "supportingTerminationPoints", ignore = true),
    })
    Interface toInterface(Topology topology, Device device);

    // Returns null instead of throwing when the topology, either device, or either device id is
    // missing. In toTopology this happens when an edge names a source or target id that is absent
    // from the nodes: devices.get of that id gives null.
    default Connection toConnection(UUID id, Topology topology, Device source, Device target, @Nullable String name, PortInfo sourcePorts, PortInfo targetPorts){
        if(topology == null || source == null || target == null) return null;
        if(source.getId() == null || target.getId() == null) return null;
        return new Connection(id, toInterface(topology, source), toInterface(topology, target), name, sourcePorts, targetPorts);
    }

    // Combines three sources into one DTO: subnet settings, the gateway set (as gwAddresses) and
    // the device. Device type and image id are renamed to type and image.
    @Mappings({
        @Mapping(target = "properties", ignore = true),
        @Mapping(source = "device.deviceType", target = "type"),
        @Mapping(source = "device.imageId", target = "image"),
        @Mapping(target = "name", source = "device.name"),
        @Mapping(target = "gwAddresses", source = "gwSettings"),
    })
    DeviceDto toDeviceDto(Ipv4Settings ipv4, Set<GatewaySettings> gwSettings, Device device);

    Ipv4Dto toIpv4Dto(Ipv4Settings settings);

    // Formats one gateway's address as an IP string through IpUtils.
    default String toIpV4(GatewaySettings gatewaySettings){
        return IpUtils.toIpAddress(gatewaySettings.address());
    }

    // Adds the property map to the three-argument mapping. A null result passes through untouched.
    default DeviceDto toDeviceDto(Ipv4Settings ipv4, Set<GatewaySettings> gwSettings, Device device, Map<String, Object> properties){
        DeviceDto deviceDto = toDeviceDto(ipv4, gwSettings, device);
        if(deviceDto != null) deviceDto.setProperties(properties);

        return deviceDto;
    }

    // Maps a v0 node. Its system name fills both the top-level name and system.name.
    @Mappings({
        @Mapping(source = "systemName", target = "name"),
        @Mapping(source = "systemName", target = "system.name"),
        @Mapping(source = "systemLocation", target = "system.location"),
        @Mapping(source = "systemContact", target = "system.contact"),
    })
    DeviceDto toDeviceDto(Node node);

    // Location is not copied from the domain Sys. toDeviceDtoWithLocation sets it from the
    // device's group instead.
    @Mapping(target = "location", ignore = true)
    DeviceDto.SysDto toSysDto(Device.Sys sys);

    // Replaces the system location with the owning group's name when the device has a group;
    // otherwise the location keeps whatever the mapping left. Precondition: when the DTO is
    // non-null, its system must be non-null for a grouped device.
    default DeviceDto toDeviceDtoWithLocation(Ipv4Settings ipv4, Set<GatewaySettings> gwSettings, Device device, Map<String, Object> properties){
        DeviceDto deviceDto = toDeviceDto(ipv4, gwSettings, device, properties);
        if(deviceDto != null && device.getGroup() != null) {
            deviceDto.getSystem().setLocation(device.getGroup().getName());
        }
        return deviceDto;
    }

    // Copies only the scalar topology fields. Nodes, edges, groups and properties are filled
    // afterwards by toTopologyDtoWithProperties.
    @Mappings({
        @Mapping(target = "groups", ignore = true),
        @Mapping(target = "edges", ignore = true),
        @Mapping(target = "nodes", ignore = true),
        @Mapping(target = "properties", ignore = true),
    })
    TopologyDto toTopologyBaseDto(Topology topology);

    // Reverse of the base mapping. Graph contents and derived fields are ignored so that
    // toTopology can fill them, and the id is assigned only after a null check.
    @Mappings({
        @Mapping(target = "graphId", ignore = true),
        @Mapping(target = "graphType", ignore = true),
        @Mapping(target = "inspector", ignore = true),
        @Mapping(target = "groupByName", ignore = true),
        @Mapping(target = "groups", ignore = true),
        @Mapping(target = "connections", ignore = true),
        @Mapping(target = "devices", ignore = true),
        @Mapping(target = "properties", ignore = true),
        @Mapping(target = "supporting", ignore = true),
        @Mapping(target = "id", nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE),
    })
    Topology toTopologyBase(TopologyDto topologyBaseDto);

    // Group, network and supporting nodes are not mapped. Type and image are renamed back to
    // deviceType and imageId.
    @Mappings({
        @Mapping(target = "group", ignore = true),
        @Mapping(target = "network", ignore = true),
        @Mapping(target = "supportingNodes", ignore = true),
        @Mapping(source = "type", target = "deviceType"),
        @Mapping(source = "image", target = "imageId")
    })
    Device toDevice(DeviceDto deviceDto);

    // Copies every field except id and group from device onto target. Under SET_TO_NULL, a null
    // source field clears the target's value instead of keeping it.
    @BeanMapping(nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.SET_TO_NULL)
    @Mappings({
        @Mapping(target = "id", ignore = true),
        @Mapping(target = "group", ignore = true),
    })
    Device updateDevice(Device device, @MappingTarget Device target);

    // Overwrites every field of the target group except its id, clearing fields that are null in
    // the source.
    @BeanMapping(nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.SET_TO_NULL)
    @Mapping(target = "id", ignore = true)
    void updateGroup(Group group, @MappingTarget Group target);

    // Overwrites every field of the target connection except its id, clearing fields that are null
    // in the source.
    @BeanMapping(nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.SET_TO_NULL)
    @Mapping(target = "id", ignore = true)
    void updateConnection(Connection connection, @MappingTarget Connection target);

    // Each method maps an object to a new instance of the same type. MapStruct can use the
    // matching typed overload for nested fields of these types.
    Group cloneGroup(Group group);

    Connection clone(Connection connection);
    PortInfo clone(PortInfo portInfo);
    Interface clone(Interface nodeConnection);
    Device clone(Device supportingNode);
    Ipv4Settings clone(Ipv4Settings ipv4);
    Device.Ipv6 clone(Device.Ipv6 ipv6);
    Device.Sys clone(Device.Sys sys);

    Group toGroup(GroupDto dto);

    @Mapping(target = "properties", ignore = true)
    GroupDto toGroupDto(Group group);

    // Maps the group, then attaches the given properties when the result is non-null.
    default GroupDto toGroupDto(Group group, Map<String, Object> properties){
        GroupDto groupDto = toGroupDto(group);
        if(groupDto != null) groupDto.setProperties(properties);

        return groupDto;
    }

    ConnectivityDto toConnectivityDto(Connectivity connectivity);

    // Selected only through its qualifier name. It passes empty settings maps, so every device is
    // mapped without ipv4 or gateway data.
    @Named("toTopologyDtoOnly")
    default TopologyDto toTopologyDtoWithProperties(Topology topology){
        return toTopologyDtoWithProperties(topology, Map.of(), Map.of());
    }

    PartialTopologyDto toPartialTopologyDto(PartialTopology partialTopology);

    // Unwraps a BaseId to its UUID, giving null for a null wrapper and passing a null id through
    // as null, so BaseId-typed sources can fill UUID targets.
    default UUID toUUID(BaseId baseId){
        if(baseId == null) return null;

        return Optional.ofNullable(baseId.getId()).orElse(null);
    }

    @Named("toTopologyDtoWithProperties")
    default TopologyDto toTopologyDtoWithProperties(Triple<Topology, Map<UUID, Ipv4Settings>, Map<UUID, Set<GatewaySettings>>> mapping){
        return toTopologyDtoWithProperties(mapping.getLeft(), mapping.getMiddle(), mapping.getRight());
    }

    @Named("toTopologyDtoWithProperties")
    default TopologyDto toTopologyDtoWithProperties(Topology topology, Map<UUID, Ipv4Settings> ipv4, Map<UUID, Set<GatewaySettings>> gatewaySettings){
        if(topology == null) return null;
        TopologyDto topologyBaseDto = toTopologyBaseDto(topology);

        // A null collection leaves the matching DTO field as the base mapping left it.
        if(topology.getDevices() != null) {
            // Each device carries its own properties and its group-derived location. Collecting
            // into a set relies on DeviceDto's equals and hashCode, so DTOs that compare equal
            // collapse into one.
            Set<DeviceDto> devices = topology.getDevices().entrySet().stream()
                    .map(Map.Entry::getValue)
                    .map(d -> toDeviceDtoWithLocation(ipv4.get(d.getId()), gatewaySettings.get(d.getId()), d, topology.getProperties(d.getId())))
                    .collect(Collectors.toSet());
            topologyBaseDto.setNodes(devices);
        }

        if(topology.getConnections() != null){
            // Each connection is mapped with the properties stored under its id.
            Set<ConnectionDto> connections = Streams.stream(topology.getConnections().entrySet().iterator())
                    .map(Map.Entry::getValue)
                    .map(c -> toConnectionDto(c, topology.getProperties(c.getId())))
                    .collect(Collectors.toSet());
            topologyBaseDto.setEdges(connections);
        }
        if(topology.getGroups() != null) {
            Set<GroupDto> groups = Streams.stream(topology.getGroups().entrySet().iterator())
                    .map(Map.Entry::getValue)
                    .map(g -> toGroupDto(g, topology.getProperties(g.getId())))
                    .collect(Collectors.toSet());

            topologyBaseDto.setGroups(groups);
        }

        // The topology's own properties are kept under its id, in the same lookup as its elements'
        // properties.
        topologyBaseDto.setProperties(topology.getProperties(topology.getId()));

        return topologyBaseDto;
    }
    // peek records each element's properties under its id before the element is converted, so the
    // properties travel alongside the domain objects rather than inside them.
    default Topology toTopology(TopologyDto topologyDto){
        if(topologyDto == null) return null;

        Topology topology = toTopologyBase(topologyDto);
        if(topologyDto.getNodes() != null) {
            // Collectors.toMap throws IllegalStateException on duplicate ids, so two nodes sharing
            // an id fail the whole conversion.
            Map<UUID, Device> devices = topologyDto.getNodes().stream()
                    .peek(c -> topology.setProperties(c.getId(), c.getProperties()))
                    .map(this::toDevice)
                    .collect(Collectors.toMap(BaseId::getId, Functions.identity()));
            topology.setDevices(devices);
        }

        if(topologyDto.getEdges() != null){
            // Uses the device map set just above, which is why nodes must be converted before
            // edges.
            Map<UUID, Device> devices = topology.getDevices();
            Map<UUID, Connection> connections = topologyDto.getEdges().stream()
                    .peek(c -> topology.setProperties(c.getId(), c.getProperties()))
                    .map(c -> toConnection(c.getId(), topology, devices.get(c.getSource()), devices.get(c.getTarget()), c.getName(), c.getSourcePort(), c.getTargetPort()))
                    .collect(Collectors.toMap(BaseId::getId, Functions.identity()));
            // The topology receives the device map and may adjust the connections. Its result, not
            // the collected map, is what gets stored.
            connections = topology.addMissingPorts(devices, connections);
            topology.setConnections(connections);
        }

        if(topologyDto.getGroups() != null) {
            Map<UUID, Group> groups = topologyDto.getGroups().stream()
                    .peek(g -> topology.setProperties(g.getId(), g.getProperties()))
                    .map(this::toGroup)
                    .collect(Collectors.toMap(BaseId::getId, Functions.identity()));
            // Each group calls importOldValues with itself as the argument before the groups are
            // stored.
            groups.values().forEach(g -> g.importOldValues(g));
            topology.setGroups(groups);
        }
        // Recorded last, under the topology's id, next to the element properties.
        topology.setProperties(topology.getId(), topologyDto.getProperties());

        return topology;
    }
}
