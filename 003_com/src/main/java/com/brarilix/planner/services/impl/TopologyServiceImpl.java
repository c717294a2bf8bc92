/*
 * Keeps one in-memory Topology object and offers operations on its devices, connections, groups
 * and per-object property maps, mostly by passing each call straight to that object. Create paths
 * assign a random UUID when an id is missing and send an already known id down the update path.
 * Update paths copy the incoming fields onto the stored instance through TopologyMapper. The
 * location-aware device create and update methods keep group membership in step by adding the
 * device id to the named group's device set, and create that group when no group has the name.
 * Every method reads the current topology field, so setDefaultTopology changes the state that all
 * later calls see.
 */
package com.brarilix.planner.services.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brarilix.planner.controllers.model.topology.DeviceType;
import com.brarilix.planner.controllers.model.topology.TopologyMapper;
import com.brarilix.planner.model.base.BaseId;
import com.brarilix.planner.model.base.topology.Connection;
import com.brarilix.planner.model.base.topology.Connectivity;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Group;
import com.brarilix.planner.model.base.topology.Interface;
import com.brarilix.planner.model.base.topology.PartialTopology;
import com.brarilix.planner.model.base.topology.PortInfo;
import com.brarilix.planner.model.base.topology.Topology;
import com.brarilix.planner.services.TopologyService;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class TopologyServiceImpl implements TopologyService {

    /**
     * Used only by the three update methods, to merge incoming fields onto the instance already
     * stored in the topology.
     */
    @Autowired
    private TopologyMapper mapper;

    /**
     * Starts as an empty Topology and is replaced only by setDefaultTopology, which never stores
     * null, so methods can call it without a null check.
     */
    private Topology topology = new Topology();

    @Override
    public Connection createConnection(UUID id, UUID sourceNode, UUID targetNode, String name, PortInfo sourcePort, PortInfo targetPort) {
        // Target is checked first, so when both ids are null the message names the target node.
        Assert.notNull(targetNode, "The target node id is required");
        Assert.notNull(sourceNode, "The source node id is required");

        Connection connection = buildConnection(id, sourceNode, targetNode, name, sourcePort, targetPort);

        return topology.addOrUpdate(connection);
    }

    @Override
    public Connection createConnection(Connection connection) {
        return topology.addOrUpdate(connection);
    }

    @Override
    public Connection buildConnection(UUID id, UUID sourceNode, UUID targetNode, String name, PortInfo sourcePort, PortInfo targetPort) {
        Device source = topology.getDeviceById(sourceNode)
                .orElseThrow(() -> new NoSuchElementException("Source device is missing"));

        Device target = topology.getDeviceById(targetNode)
                .orElseThrow(() -> new NoSuchElementException("Target device is missing"));
        final Connection connection = new Connection(topology, new Interface(topology, source), new Interface(topology, target), name, sourcePort, targetPort);

        if(id != null) {
            connection.setId(id);
        }

        if(sourcePort == null) {
            connection.setSourcePort(findNextAvailablePort(sourceNode));
        }
        if(targetPort == null) {
            connection.setTargetPort(findNextAvailablePort(targetNode));
        }

        return connection;
    }

    @Override
    public PortInfo findNextAvailablePort(UUID deviceId) {
        return topology.getNextAvailablePort(deviceId);
    }

    @Override
    public Collection<Connection> updatePorts(UUID deviceId, Collection<Connection> connections) {
        return topology.updatePorts(deviceId, connections);
    }

    @Override
    public Set<UUID> containsDevices(Set<UUID> ids) {
        return topology.containsDevices(ids);
    }

    @Override
    public Connection connect(UUID source, UUID target) {
        return topology.connect(source, target, null);
    }


    @Override
    public Connection connect(Device source, Device target) {
        return topology.connect(source, target, null);
    }

    @Override
    public Connection connect(Device source, Device target, String name) {
        return topology.connect(source, target, name);
    }

    @Override
    public Connection connect(Device source, Device destination, String name, PortInfo sourcePort, PortInfo targetPort) {
        return topology.connect(source, destination, name, sourcePort, targetPort);
    }



    @Override
    public Device createDevice(Device device) {
        if (device.getId() == null) {
            device.setId(UUID.randomUUID());
        }
        if (topology.containsDevice(device.getId())) {
            return updateDevice(device);
        }
        return topology.add(device);
    }

    @Override
    public Device createDevice(final Device newDevice, final String location) {
        Device device = createDevice(newDevice);
        Optional<Group> group = Optional.ofNullable(location).flatMap(topology::getGroupByName);
        group.ifPresent(g -> {
            g.getDevices().add(device.getId());
            updateGroup(g);
        });

        if (group.isEmpty()) {
            Optional.ofNullable(location).ifPresent(l -> {
                 Group createdGroup = createGroup(new Group(l, Sets.newHashSet(device.getId())));
                 Map<String, Object> properties = new LinkedHashMap<>();
                 properties.put("color", "#3a22d0");
                 saveProperties(createdGroup.getId(), properties);
            });
        }
        return device;
    }

    @Override
    public Device updateDevice(final Device updatedDevice, final String location) {
        Device device = updateDevice(updatedDevice);
        Optional<Group> groupById = findGroupByDeviceId(device.getId());
        groupById.ifPresent(g -> {
            g.getDevices().remove(device.getId());
            updateGroup(g);
        });

        Optional<Group> groupByName = topology.getGroupByName(location);
        groupByName.ifPresent(g -> {
            g.getDevices().add(device.getId());
            updateGroup(g);
        });
        if (groupByName.isEmpty()) {
            Optional.ofNullable(location).ifPresent(l -> {
                 createGroup(new Group(l, Sets.newHashSet(device.getId())));
            });
        }

        return device;
    }

    @Override
    public Collection<Group> getGroups() {
        return topology.getGroups().values();
    }

    @Override
    public Group createGroup(Group group) {
        if (group == null) {
            return null;
        }

        if (group.getId() == null) {
            group.setId(UUID.randomUUID());
        }

        return topology.addOrUpdate(group);
    }

    @Override
    public void deleteDevice(UUID id) {
        Optional<Device> oDevice = topology.getDeviceById(id);
        if (oDevice.isPresent()) {
            topology.remove(oDevice.get());
        }
    }

    @Override
    public Set<UUID> deleteDevices(Collection<UUID> ids) {
        return ids.stream().flatMap(r -> topology.remove(r).stream()).collect(Collectors.toSet());
    }

    @Override
    public void deleteConnection(UUID id) {
        Optional<Connection> oConnection = topology.getConnectionById(id);
        if (oConnection.isPresent()) {
            topology.remove(oConnection.get());
        }
    }

    @Override
    public Set<UUID> deleteConnections(Collection<UUID> ids) {
        return ids.stream().flatMap(id -> topology.remove(id).stream()).collect(Collectors.toSet());
    }

    @Override
    public void deleteGroup(final UUID id) {
        topology.getGroupById(id).ifPresent(topology::remove);
    }

    @Override
    public Optional<Device> findDeviceById(UUID id) {
        return topology.getDeviceById(id);
    }

    @Override
    public Optional<Connection> findConnectionById(UUID id) {
        return topology.getConnectionById(id);
    }

    @Override
    public Optional<Group> findGroupById(final UUID id) {
        return topology.getGroupById(id);
    }

    @Override
    public Optional<Group> findGroupByDeviceId(final UUID id) {
        // Goes from the device to its group reference, then to that group's id, then to the group
        // stored in the topology, so the stored instance is returned. The result is empty when the
        // device is unknown or has no group.
        return topology.getDeviceById(id).map(Device::getGroup).map(BaseId::getId)
                .flatMap(topology::getGroupById);
    }

    @Override
    public Optional<Group> findGroupByName(final String name) {
        return Optional.ofNullable(name).flatMap(topology::getGroupByName);
    }

    @Override
    public Optional<Topology> getDefaultTopology() {
        return Optional.ofNullable(topology);
    }

    @Override
    public void setDefaultTopology(final Topology topology) {
        // A null argument becomes a fresh Topology, and init() runs on whichever topology is kept
        // before any later call uses it.
        this.topology = topology == null ? new Topology() : topology;
        this.topology.init();
    }

    @Override
    public Device updateDevice(Device device) {
        Optional<Device> oDevice = topology.getDeviceById(device.getId());
        if(oDevice.isPresent()) {
            return mapper.updateDevice(device, oDevice.get());
        }
        throw new IllegalStateException("Device not present");
    }

    @Override
    public Group updateGroup(Group group) {
        Optional<Group> oGroup = topology.getGroupById(group.getId());
        if(oGroup.isPresent()) {
            Group target = oGroup.get();
            mapper.updateGroup(group, target);
            return topology.addOrUpdate(target);
        }
        throw new IllegalStateException("Group not present");
    }

    @Override
    public Connection updateConnection(Connection connection) {
        Optional<Connection> oCon = topology.getConnectionById(connection.getId());
        if(oCon.isPresent()) {
            Connection target = oCon.get();
            mapper.updateConnection(connection, target);
            return topology.addOrUpdate(target);
        }
        return null;
    }

    @Override
    public Map<String, Object> findPropertiesByObjectId(final UUID id) {
        return Optional.ofNullable(topology.getProperties(id))
                .orElse(Maps.newHashMap());
    }

    @Override
    public Set<UUID> deleteProperties(final Collection<UUID> ids) {
        return topology.deleteProperties(ids);
    }

    @Override
    public void deleteProperties(final UUID id) {
        topology.deleteProperties(id);
    }

    @Override
    public Map<String, Object> saveProperties(final UUID id, final Map<String, Object> properties) {
        return topology.setProperties(id, properties);
    }

    @Override
    public Map<String, Object> updateProperties(final UUID id, final Map<String, Object> update) {
        return topology.updateProperties(id, update);
    }

    @Override
    public boolean checkConnectivity(Set<UUID> devices) {
        return topology.hasConnectivity(devices);
    }

    @Override
    public PartialTopology getPartialTopology(Set<UUID> devices) {
        return topology.createInducedSubGraph(devices);
    }

    @Override
    public boolean checkConnectivity(Set<UUID> removedEdges, Set<UUID> removedDevices, Set<UUID> devices) {
        return topology.checkConnectivity(removedEdges, removedDevices, devices);
    }

    @Override
    public Connectivity getConnectivity() {
        return topology.check();
    }

    @Override
    public Collection<Device> findAllDevices() {
        return topology.getDevices().values();
    }

    @Override
    public Set<Connection> findConnectionsByDeviceId(UUID id) {
        return topology.getConnectionsByDeviceId(id);
    }

    @Override
    public Set<PortInfo> findPortInfoByDeviceId(UUID id) {
        return topology.getConnectionByDeviceId(id).stream().flatMap(connection -> connection.getPortInfo(id).stream())
                .collect(Collectors.toSet());

    }

    @Override
    public Optional<Device> findOppositeDevice(UUID connectionId, UUID deviceID) {
        return topology.getOppositeDevice(connectionId, deviceID);
    }

    @Override
    public boolean checkConnectivity(Connection updated, Set<UUID> devices) {
        return topology.checkConnectivity(updated, devices);
    }

    @Override
    public int getNodeCount() {
        return topology.getNodeCount();
    }

    @Override
    public Set<Device> neighborDeviceSetOf(final UUID deviceId) {
        return topology.neighborDeviceSetOf(deviceId);
    }

    @Override
    public Set<UUID> neighborDeviceIdSetOf(final UUID deviceId) {
        return topology.neighborDeviceIdSetOf(deviceId);
    }

    @Override
    public Set<UUID> findDevicesByType(final Set<DeviceType> types) {
        return topology.findDevicesByType(types);
    }

    @Override
    public Set<UUID> getAllDeviceIds() {
        return topology.getDevices().keySet();
    }

    @Override
    public boolean checkRingConnectivity(final Set<UUID> removedEdges, final Set<UUID> removedDevices, final Set<UUID> devices) {
        return topology.checkForRingValidity(removedEdges, removedDevices, devices);
    }

    @Override
    public boolean checkRingConnectivity(final Connection updated, final Set<UUID> devices) {
        return topology.checkForRingValidity(updated, devices);
    }

    @Override
    public Set<UUID> findUnconnectedDevices(final Set<UUID> devices) {
        return topology.getDisconnected(devices);
    }

    @Override
    public void deleteAll() {
        // Only device ids are enumerated here; whatever else goes is decided by topology.remove
        // for each device.
        topology.getDevices().keySet().forEach(topology::remove);
    }

    @Override
    public Optional<String> getProductCode(UUID deviceId) {
        return topology.getDeviceById(deviceId).map(Device::getProductCode);
    }

    @Override
    public Set<String> getUsedPorts(final UUID id) {
        return topology.getConnectionByDeviceId(id).stream().flatMap(c -> c.getPortInfo(id).stream()).map(PortInfo::getIdentifier)
                .collect(Collectors.toSet());
    }

}
