/*
 * Keeps a network model of devices, connections, groups and per-id property maps in concurrent
 * maps, and mirrors devices and connections into an undirected multigraph whose vertices are
 * device ids and whose edges are connection ids. A ConnectivityInspector listens to that graph and
 * answers component queries, while the add, update and remove methods change the maps and the
 * graph together so the two stay in step. Connection and group updates check every constraint
 * before changing any state, so a rejected call leaves the model as it was. Ring and path checks
 * enumerate loopless paths with Yen's iterator, either on the live graph or on a detached copy
 * with edges or devices removed or replaced. The constructors call init last, and init rebuilds
 * the graph, the name index and the group links from whatever the maps hold.
 */
package com.brarilix.planner.model.base.topology;

import com.google.common.base.Functions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.brarilix.planner.controllers.model.ConstraintViolation;
import com.brarilix.planner.controllers.model.topology.DeviceType;
import com.brarilix.planner.controllers.model.topology.TopologyMapper;
import com.brarilix.planner.model.base.BaseId;
import com.brarilix.planner.model.base.Network;
import com.brarilix.planner.model.base.NetworkType;
import com.brarilix.planner.model.base.redundancy.SubRing;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.Graphs;
import org.jgrapht.ListenableGraph;
import org.jgrapht.alg.connectivity.ConnectivityInspector;
import org.jgrapht.alg.shortestpath.YenShortestPathIterator;
import org.jgrapht.graph.DefaultGraphType;
import org.jgrapht.graph.DefaultListenableGraph;
import org.jgrapht.graph.builder.GraphTypeBuilder;
import org.mapstruct.factory.Mappers;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Getter
@Setter
@Slf4j
public class Topology extends Network {
    /**
     * Message and key that createInducedSubGraph passes to ConstraintViolation when the requested
     * devices do not share one component.
     */
    public static final String TOPOLOGY_CONNECTIVITY_MSG = "Given devices have no connectivity";
    public static final String TOPOLOGY_CONNECTIVITY = "topology.connectivity";

    /**
     * Module used for ports assigned automatically; getNextAvailablePort looks only at ports on
     * this module when it searches for a free number.
     */
    private static final Integer DEFAULT_MODULE_NUMBER = 1;

    /**
     * Keyed by device id; add and remove(Device) keep these keys equal to the vertex set of
     * graphId.
     */
    Map<UUID, Device> devices = new ConcurrentHashMap<>();
    Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    /**
     * Property maps keyed by the id of a device, connection or group; the values never hold null,
     * because ConcurrentHashMap rejects null values.
     */
    Map<UUID, Map<String, Object>> properties = new ConcurrentHashMap<>();

    Map<UUID, Group> groups = new ConcurrentHashMap<>();
    /**
     * Keys are trimmed group names; init replaces this initial map with one built from groups.
     */
    Map<String, Group> groupByName = new ConcurrentHashMap<>(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));

    /**
     * Vertices are device ids and edges are connection ids, so neighbour, degree and path queries
     * are answered here without scanning the maps.
     */
    ListenableGraph<UUID, UUID> graphId;
    /**
     * The graph allows parallel edges, but addOrUpdate rejects a second connection between the
     * same two devices; self-loops are refused both here and in addOrUpdate.
     */
    DefaultGraphType graphType = new DefaultGraphType.Builder().undirected().allowMultipleEdges(true).allowSelfLoops(false)
                                                               .weighted(false).build();

    private static final TopologyMapper MAPPER = Mappers.getMapper(TopologyMapper.class);

    /**
     * Registered as a listener on graphId in init, so it receives every vertex and edge change
     * made through the listenable graph.
     */
    private ConnectivityInspector<UUID, UUID> inspector;

    /**
     * init runs after Network's constructor; at this point the maps hold only their empty initial
     * values, so the graph starts empty.
     */
    public Topology(UUID id) {
        super(id, NetworkType.TOPOLOGY);
        init();
    }

    public Topology() {
        super(NetworkType.TOPOLOGY);
        init();
    }

    /**
     * Public, so it can be run again after the maps are replaced through the Lombok setters, which
     * rebuilds the graph, the inspector and the name index from the new contents.
     */
    public void init() {

        this.devices = new ConcurrentHashMap<>(devices);
        this.connections = new ConcurrentHashMap<>(connections);
        this.properties = new ConcurrentHashMap<>(properties);

        this.groups = new ConcurrentHashMap<>(groups);
        // Duplicate trimmed names make toConcurrentMap throw IllegalStateException, so loaded
        // groups must have distinct names.
        this.groupByName = groups.values().stream().collect(Collectors.toConcurrentMap(g -> StringUtils.trimToEmpty(g.getName()), g -> g));
        // Sets the back reference from each listed device to its group, which
        // checkDeviceAlreadyAssignedConstraint and the group removal code rely on.
        this.groups.values().stream().flatMap(
                g -> g.getDevices().stream().map(this.devices::get).map(d -> Pair.<Group, Device>of(g, d)))
                   .forEach(p -> p.getValue().setGroup(p.getKey()));

        /*
         * --- Create a new ListenableGraph with required GraphType. ---
         */
        graphId = new DefaultListenableGraph<>(GraphTypeBuilder.<UUID, UUID>forGraphType(graphType).buildGraph());
        // A fresh inspector is bound to the new graph, so no components cached for an earlier
        // graph are carried over.
        inspector = new ConnectivityInspector<>(graphId);

        // Add vertices
        devices.values().forEach(d -> graphId.addVertex(d.getId()));
        // Add edges
        connections.values()
                   .forEach(c -> graphId.addEdge(c.getSourceDevice().getId(), c.getDestinationDevice().getId(), c.getId()));

        // Forces the inspector to compute its components for the graph just built, before it
        // starts receiving change events.
        inspector.isConnected();
        graphId.addGraphListener(inspector);
    }

    /**
     * Runs every check before touching the graph or the map, so a violation leaves both unchanged.
     * Both devices must already be in devices, otherwise IllegalStateException. The map keeps the
     * passed instance; the caller gets what MAPPER.clone returns for it.
     */
    public Connection addOrUpdate(Connection connection) {
        Objects.requireNonNull(connection);
        UUID connectionId = connection.getId();
        Assert.isTrue(connectionId != null, "No id assigned to connection");
        Assert.isTrue(connection.getSource() != null, "No interface assigned for source");
        Assert.isTrue(connection.getSource().getNode().getId() != null, "No interface assigned for source");
        Assert.isTrue(connection.getDestination() != null, "No interface assigned for destination");
        Assert.isTrue(connection.getDestination().getNode().getId() != null, "No device id assigned for source");
        Assert.isTrue(connection.getSourcePort() != null, "No port assigned for source");
        Assert.isTrue(connection.getTargetPort() != null, "No port assigned for target");


        Device src = Optional.ofNullable(devices.get(connection.getSource().getNode().getId()))
                             .orElseThrow(() -> new IllegalStateException("Device not present"));
        Device dest = Optional.ofNullable(devices.get(connection.getDestination().getNode().getId()))
                              .orElseThrow(() -> new IllegalStateException("Device not present"));

        // A self-loop is rejected here explicitly, ahead of the graph type, so the caller gets a
        // ConstraintViolation with the device id.
        boolean selfLoop = Objects.equals(src.getId(), dest.getId());
        if (selfLoop) {
            throw new ConstraintViolation(List.of(src.getId()), "topology.connection.self-loop", "No self-loops are allowed");
        }

        boolean bothEndpoints = src.getDeviceType() == DeviceType.ENDPOINT && dest.getDeviceType() == DeviceType.ENDPOINT;
        if (bothEndpoints) {
            throw new ConstraintViolation(List.of(src.getId(), dest.getId()), "topology.connection.endpoint.disallowed",
                                          "No connection between endpoints allowed");
        }
        // An ENDPOINT may have only one connection besides the one being saved. Example: endpoint
        // E already has c1; adding c2 from E to switch S finds {c1} among E's edges once c2 is
        // excluded, so E is reported. Saving c1 again leaves nothing after the exclusion and
        // passes. In an undirected graph outgoingEdgesOf returns every edge that touches the
        // vertex.
        Set<UUID> enpointAlreadyConnected = Set.of(src, dest).stream()
                                               .filter(d -> d.getDeviceType() == DeviceType.ENDPOINT)
                                               .map(BaseId::getId)
                                               .filter(id -> graphId.outgoingEdgesOf(id).stream()
                                                                    .filter(cid -> !Objects.equals(cid, connectionId)).count() != 0)
                                               .collect(Collectors.toSet());
        if (!enpointAlreadyConnected.isEmpty()) {
            throw new ConstraintViolation(enpointAlreadyConnected, "topology.connection.endpoint.multiple",
                                          "Only one connection to an endpoint is allowed");
        }

        // Matches stored connections on the same device pair in either direction, skipping the one
        // being saved. Example: c1 links A to B; a new c2 from B to A matches because its source B
        // is c1's destination and its destination A is c1's source, so c1 is reported.
        Set<UUID> multipleConnections = connections.values().stream().filter(d -> !Objects.equals(d.getId(), connectionId) && (
                Objects.equals(src.getId(), d.getSource().getNode().getId()) || Objects.equals(src.getId(), d.getDestination().getNode().getId()))
                                                           && (Objects.equals(dest.getId(), d.getSource().getNode().getId()) || Objects.equals(
                        dest.getId(), d.getDestination().getNode().getId())))
                                                   .map(BaseId::getId)
                                                   .collect(Collectors.toSet());
        if (!multipleConnections.isEmpty()) {
            throw new ConstraintViolation(multipleConnections, "topology.connection.multiple",
                                          "Only one connection is allowed between two devices");
        }
        // Each end is checked against that device's other connections only, so the same (module,
        // port) may appear on both devices of one connection.
        if (!checkPortAvailability(connection.getSourcePort(), src.getId(), connectionId)) {
            throw new ConstraintViolation(connection.getSourcePort(), "topology.connection.ports", "Source port already used");
        }

        if (!checkPortAvailability(connection.getTargetPort(), dest.getId(), connectionId)) {
            throw new ConstraintViolation(connection.getTargetPort(), "topology.connection.ports", "Target port already used");
        }



        // An existing edge id is removed first, so an update can move the connection to new
        // endpoints; addEdge with an id that is already present would leave the old endpoints in
        // place.
        if (graphId.containsEdge(connectionId)) {
            graphId.removeEdge(connectionId);
            // Makes the inspector recompute its components after the removal, before the edge is
            // added back.
            inspector.isConnected();
        }
        graphId.addEdge(src.getId(), dest.getId(), connection.getId());
        connections.put(connection.getId(), connection);
        return MAPPER.clone(connection);
    }

    /**
     * Validates all ports of deviceId together, taking the port for deviceId from each updated
     * connection in place of the stored one, so swapping two ports in one call passes where two
     * single updates would clash. Every updated connection must have a port on deviceId, and
     * duplicate ids make toMap throw. On success the ports are applied onto the stored connections
     * of that device and the updated instances replace the stored ones.
     */
    public Collection<Connection> updatePorts(UUID deviceId, Collection<Connection> updatedConnections) {
        Set<Connection> allConnections = getConnectionsByDeviceId(deviceId);
        Map<UUID, PortInfo> portMap = updatedConnections.stream()
                                                        .collect(Collectors.toMap(BaseId::getId, c -> c.getPortInfo(deviceId)
                                                                                                       .orElseThrow(() -> new IllegalStateException(
                                                                                                               "Port not present"))));

        // For each of the device's connections takes the updated port where one was supplied,
        // otherwise the stored port, giving the full port list as it would look after the change.
        List<PortInfo> portList = allConnections.stream()
                                                .map(c -> Optional.ofNullable(portMap.get(c.getId())).or(() -> c.getPortInfo(deviceId))
                                                           .orElseThrow(() -> new IllegalStateException("Port not present")))
                                                .toList();

        validatePorts(portList);

        // Ports are written onto the stored connections only after validatePorts passes; graphId
        // is not changed here.
        allConnections.forEach(ac -> {
            PortInfo updatedPort = portMap.get(ac.getId());
            if (updatedPort != null) {
                ac.setPortInfo(deviceId, updatedPort);
            }
        });

        updatedConnections.forEach(c -> this.connections.put(c.getId(), c));

        return updatedConnections;
    }

    /**
     * Rejects a zero module or port number, and any two entries with the same module and port
     * number. Duplicates are found with an identity check, so an entry never counts itself.
     * Example: [(1,2),(1,3),(1,2)] throws on the first (1,2), because the third entry matches it.
     */
    private void validatePorts(List<PortInfo> portList) {
        final String KEY = "topology.device.ports";
        portList.forEach(port -> {
            if (port.getModule() == 0 || port.getPortNumber() == 0) {
                throw new ConstraintViolation(port, KEY, port.getModule() == 0 ? "Zero module value is not allowed"
                        : "Zero port number is not allowed");
            }
            long count = portList.stream()
                                 .filter(p -> p != port)
                                 .filter(p -> Objects.equals(p.getModule(), port.getModule()))
                                 .filter(p -> Objects.equals(p.getPortNumber(), port.getPortNumber()))
                                 .count();
            if (count > 0) {
                throw new ConstraintViolation(port, KEY, "Multiple ports cannot have the same (module/port number).");
            }
        });
    }

    /**
     * Returns true when none of the device's connections, other than connectionId, holds the same
     * module and port number on that device. A null connectionId excludes nothing. Connections
     * come from the graph edges of deviceId.
     */
    public boolean checkPortAvailability(PortInfo assignedPort, UUID deviceId, UUID connectionId) {
        Set<Connection> sourceConnections = getConnectionsByDeviceId(deviceId);
        Set<PortInfo> usedPorts = sourceConnections.stream()
                                                   .filter(d -> !d.getId().equals(connectionId))
                                                   .flatMap(c -> c.getPortInfo(deviceId).stream())
                                                   .filter(p -> p.getModule().equals(assignedPort.getModule()))
                                                   .filter(p -> p.getPortNumber().equals(assignedPort.getPortNumber()))
                                                   .collect(Collectors.toSet());
        return usedPorts.isEmpty();
    }

    /**
     * Works on the passed maps, which shadow the fields of the same name. For each device, its
     * connections that have no port on that device get module 1 and numbers counting up from 1, in
     * the map's iteration order, whatever ports that device's other connections already hold.
     * Example: c1 and c3 lack a port for D, and c2 has one, so c1 and c3 get (1,1) and (1,2). The
     * map is rebuilt on each pass.
     */
    public Map<UUID, Connection> addMissingPorts(Map<UUID, Device> devices, Map<UUID, Connection> connections) {
        for (Device device : devices.values()) {
            AtomicInteger idx = new AtomicInteger(1);

            connections = connections.values().stream().map(con -> {
                if (con.hasDevice(device) && con.getPortInfo(device.getId()).isEmpty()) {
                    con.setPortInfo(device.getId(), new PortInfo(DEFAULT_MODULE_NUMBER, idx.getAndIncrement()));
                }
                return con;
            }).collect(Collectors.toMap(BaseId::getId, Functions.identity()));
        }
        return connections;
    }

    public PortInfo getNextAvailablePort(UUID deviceId) {
        Set<Connection> sourceConnections = getConnectionsByDeviceId(deviceId);
        return getNextAvailablePort(sourceConnections, deviceId);
    }

    /**
     * Returns the lowest free port number on module 1, counting from 1. Example: used numbers
     * {1,2,4} sorted give a gap at 3, so (1,3); no used ports gives (1,1). Ports on other modules
     * are ignored.
     */
    public PortInfo getNextAvailablePort(Set<Connection> sourceConnections, UUID deviceId) {
        Set<PortInfo> usedPorts = sourceConnections.stream()
                                                   .flatMap(conn -> conn.getPortInfo(deviceId).stream())
                                                   .filter(Objects::nonNull)
                                                   .collect(Collectors.toSet());
        Iterator<Integer> portsIterator = usedPorts.stream()
                                                   .filter(portInfo -> portInfo.getModule()
                                                                               .equals(DEFAULT_MODULE_NUMBER))
                                                   .map(PortInfo::getPortNumber)
                                                   .sorted()
                                                   .iterator();
        AtomicInteger idx = new AtomicInteger(1);
        while (portsIterator.hasNext()) {
            Integer portNumber = portsIterator.next();
            // Stops at the first gap; numbers above the gap do not matter, because idx is already
            // free.
            if (idx.get() == portNumber) {
                idx.incrementAndGet();
            } else {
                break;
            }
        }
        return new PortInfo(DEFAULT_MODULE_NUMBER, idx.get());
    }

    /*
     * DEVICES
     */

    public Connection connect(Device source, Device destination) {

        // Every connect variant builds the two interfaces and hands off to addOrUpdate, so all
        // connection constraints apply. Without explicit ports, each end gets that device's next
        // free module-1 port.
        Interface sourceInterface = new Interface(this, source);
        Interface destInterface = new Interface(this, destination);
        return addOrUpdate(new Connection(this, sourceInterface, destInterface, null, getNextAvailablePort(source.getId()),
                                          getNextAvailablePort(destination.getId())));
    }

    public Connection connect(UUID source, UUID destination, String name) {

        // Unknown source or destination ids throw IllegalStateException before any interface is
        // built.
        Device src = Optional.ofNullable(devices.get(source)).orElseThrow(() -> new IllegalStateException("Device not present"));
        Device dest = Optional.ofNullable(devices.get(destination)).orElseThrow(() -> new IllegalStateException("Device not present"));

        return connect(src, dest, name);
    }

    public Connection connect(Device source, Device destination, String name) {

        Interface sourceInterface = new Interface(this, source);
        Interface destInterface = new Interface(this, destination);
        return addOrUpdate(new Connection(this, sourceInterface, destInterface, name, getNextAvailablePort(source.getId()),
                                          getNextAvailablePort(destination.getId())));
    }

    public Connection connect(Device source, Device destination, String name, PortInfo sourcePort, PortInfo targetPort) {

        Interface sourceInterface = new Interface(this, source);
        Interface destInterface = new Interface(this, destination);
        return addOrUpdate(new Connection(this, sourceInterface, destInterface, name, sourcePort, targetPort));
    }

    /**
     * Sets this topology as the device's network before storing it. Adding an id that already
     * exists replaces the map entry, while the existing vertex and its edges stay.
     */
    public Device add(Device device) {
        Objects.requireNonNull(device);
        device.setNetwork(this);
        devices.put(device.getId(), device);
        this.graphId.addVertex(device.getId());
        return device;
    }

    /**
     * A blank name is rejected. A trimmed name already held by another group is rejected. Example:
     * g1 is stored as "A"; updating g1 as "A" finds g1 under both the name and the id and passes;
     * a new g2 named " A " finds g1 under "A" but nothing under g2's id, so it fails.
     */
    private void checkNameConstraint(Group group) {
        String name = StringUtils.trimToNull(group.getName());
        if (name == null) {
            throw new ConstraintViolation(group, "name", group.getName(), "group.name.missing");
        }
        Group existing = groupByName.get(name);
        if (existing == null) { // there is no group with that name OK
            return;
        }
        if (Objects.equals(existing, groups.get(group.getId()))) { // existing is actually the group we are checking then OK
            return;
        }
        throw new ConstraintViolation(group, "name", group.getName(), "group.name.unique");
    }

    /**
     * Every listed device id must be a key in devices; the violation carries the unknown ids.
     */
    private void checkDeviceExistsConstraint(Group group) {
        Set<UUID> assignedDevices = Optional.ofNullable(group.getDevices()).orElse(Collections.emptySet());
        HashSet<UUID> all = new HashSet<>(devices.keySet());
        Set<UUID> diff = Sets.difference(assignedDevices, all);
        if (!diff.isEmpty()) {
            throw new ConstraintViolation(group, "devices", diff, "group.device.unknown");
        }
    }

    /**
     * A device that already belongs to a different group blocks the assignment. addOrUpdate runs
     * the existence check first, so devices::get does not return null here.
     */
    private void checkDeviceAlreadyAssignedConstraint(Group group) {
        Set<UUID> assignedDevices = Optional.ofNullable(group.getDevices()).orElse(Collections.emptySet());
        Set<Device> alreadyAssigend = assignedDevices.stream()
                                                     .map(devices::get)
                                                     .filter(d -> d.getGroup() != null)
                                                     .filter(d -> !Objects.equals(d.getGroup(), group))
                                                     .collect(Collectors.toSet());
        if (!alreadyAssigend.isEmpty()) {
            throw new ConstraintViolation(group, "devices", alreadyAssigend, "group.device.assigned");
        }
    }

    public Group addOrUpdate(Group external) {
        Objects.requireNonNull(external);

        checkNameConstraint(external);
        checkDeviceExistsConstraint(external);
        checkDeviceAlreadyAssignedConstraint(external);

        // Links the listed devices to the incoming group before the group maps change; devices
        // dropped from a previous version are unlinked below.
        Set<UUID> currentDevices = Optional.ofNullable(external.getDevices()).orElse(Collections.emptySet());
        currentDevices.stream().map(devices::get).forEach(d -> d.setGroup(external));

        // The old name is removed before the new one is put, so a group updated under an unchanged
        // name stays indexed. Putting first and then removing the same name would delete it.
        Optional.ofNullable(groups.put(external.getId(), external)).ifPresent(formerGroup -> {
            groupByName.remove(StringUtils.trimToEmpty(formerGroup.getName()));
            Set<UUID> formerDevices = Optional.ofNullable(formerGroup.getDevices()).orElse(Collections.emptySet());
            Sets.SetView<UUID> removed = Sets.difference(formerDevices, currentDevices);
            removed.stream().map(devices::get).forEach(d -> d.setGroup(null));
        });
        groupByName.put(StringUtils.trimToEmpty(external.getName()), external);
        return MAPPER.cloneGroup(external);
    }

    /**
     * Tries the id as a connection, a device and a group in turn, and returns the ids that were
     * removed; an unknown id gives an empty set.
     */
    public Collection<UUID> remove(UUID id) {
        Objects.requireNonNull(id);
        Optional<UUID> oCon = getConnectionById(id).map(this::remove);
        Optional<UUID> oDevice = getDeviceById(id).map(this::remove);
        Optional<UUID> oGroup = getGroupById(id).map(this::remove);

        return Streams.concat(oCon.stream(), oDevice.stream(), oGroup.stream()).collect(Collectors.toSet());
    }

    /**
     * Only the id of the argument is used, so a clone obtained from getConnectionById removes the
     * stored connection.
     */
    public UUID remove(Connection connection) {
        Objects.requireNonNull(connection);
        deleteProperties(connection.getId());
        connections.remove(connection.getId());
        graphId.removeEdge(connection.getId());
        // Makes the inspector recompute its components after the edge removal, so the next queries
        // see the split graph.
        inspector.connectedSets();
        return connection.getId();
    }

    /**
     * Removes the properties, map entries and edges of all given connections, then refreshes the
     * inspector once for the whole batch.
     */
    public Set<UUID> remove(Collection<Connection> cons) {
        Objects.requireNonNull(cons);
        Set<UUID> collect = cons.stream().map(c -> {
            deleteProperties(c.getId());
            return c.getId();
        }).collect(Collectors.toSet());
        this.properties.keySet().removeAll(collect);
        this.connections.keySet().removeAll(collect);
        graphId.removeAllEdges(collect);
        inspector.connectedSets();
        return collect;
    }

    /**
     * The device's connections are found by scanning the connection map, and removed with their
     * properties, before the vertex goes. removeVertex alone would drop the edges from the graph
     * but leave the connection entries in the map.
     */
    public UUID remove(Device device) {
        Objects.requireNonNull(device);
        UUID deviceId = device.getId();
        devices.remove(deviceId);
        properties.remove(deviceId);
        groups.values().forEach(g -> g.removeFromGroup(deviceId));
        remove(getConnectionByDeviceId(deviceId));
        graphId.removeVertex(device.getId());
        inspector.connectedSets();
        return deviceId;
    }

    /**
     * Unlinks the group's listed devices, and removes its name and properties, using the name and
     * device list of the passed instance.
     */
    public UUID remove(Group group) {
        Objects.requireNonNull(group);
        UUID groupId = group.getId();
        deleteProperties(groupId);
        groups.remove(groupId);
        Optional.ofNullable(group.getName()).map(StringUtils::trimToEmpty).ifPresent(groupByName::remove);
        Optional.ofNullable(group.getDevices()).orElse(Collections.emptySet()).stream().map(devices::get).forEach(d -> d.setGroup(null));
        return groupId;
    }

    public Optional<Device> getDeviceById(UUID id) {
        Objects.requireNonNull(id);
        return Optional.ofNullable(devices.get(id));
    }

    /**
     * Finds connections by scanning the map for the id at either end; getConnectionsByDeviceId
     * finds the same set from the graph edges.
     */
    public Set<Connection> getConnectionByDeviceId(UUID id) {
        Objects.requireNonNull(id);
        return connections.values().stream()
                          .filter(d -> Objects.equals(id, d.getSource().getNode().getId()) || Objects.equals(id,
                                                                                                             d.getDestination().getNode().getId()))
                          .collect(Collectors.toSet());
    }

    public Optional<Connection> getConnectionById(UUID id) {
        Objects.requireNonNull(id);
        return Optional.ofNullable(MAPPER.clone(connections.get(id)));
    }

    public Optional<Group> getGroupById(UUID id) {
        Objects.requireNonNull(id);
        return Optional.ofNullable(MAPPER.cloneGroup(groups.get(id)));
    }

    public Optional<Group> getGroupByName(String name) {
        return Optional.ofNullable(name).map(StringUtils::trimToNull).map(l -> MAPPER.cloneGroup(groupByName.get(l)));
    }

    /**
     * Stores an empty map when the id has none yet, then returns a copy, so later changes to the
     * result do not reach the stored map.
     */
    public Map<String, Object> getProperties(UUID id) {
        Objects.requireNonNull(id);
        Map<String, Object> computed = properties.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        return new ConcurrentHashMap<>(computed);
    }

    /**
     * Replaces the whole map for the id. A null argument stores an empty map. Null values are
     * dropped because ConcurrentHashMap rejects them.
     */
    public Map<String, Object> setProperties(UUID id, Map<String, Object> props) {
        Objects.requireNonNull(id);
        ConcurrentHashMap<String, Object> entry;
        if (props == null) {
            entry = new ConcurrentHashMap<>();
        } else {
            entry = new ConcurrentHashMap<>(Maps.filterValues(props, Objects::nonNull));
        }
        this.properties.put(id, entry);
        return new HashMap<>(entry);
    }


    /**
     * deviceId must be an endpoint of connectionId in the graph; the device on the other end is
     * returned through MAPPER::clone.
     */
    public Optional<Device> getOppositeDevice(UUID connectionId, UUID deviceId) {
        UUID oppositeVertex = Graphs.getOppositeVertex(graphId, connectionId, deviceId);
        return Optional.ofNullable(devices.get(oppositeVertex)).map(MAPPER::clone);
    }

    public Set<Device> neighborDeviceSetOf(UUID deviceId) {
        return Graphs.neighborSetOf(graphId, deviceId).stream().map(devices::get).map(MAPPER::clone).collect(Collectors.toSet());
    }

    public Set<UUID> neighborDeviceIdSetOf(UUID deviceId) {
        return Graphs.neighborSetOf(graphId, deviceId);
    }

    /**
     * Merges into a HashMap first because putAll into a ConcurrentHashMap throws on null values;
     * the filter then drops keys whose value is null. Example: stored {a:1,b:2} with partial
     * {b:null,c:3} becomes {a:1,c:3}.
     */
    public Map<String, Object> updateProperties(UUID id, Map<String, Object> partial) {
        Map<String, Object> props = properties.get(id);
        if (props == null) {
            props = new ConcurrentHashMap<>(Maps.filterValues(partial, Objects::nonNull));
        } else {
            props = new HashMap<>(props);
            props.putAll(partial);
            props = new ConcurrentHashMap<>(Maps.filterValues(props, Objects::nonNull));
        }
        properties.put(id, props);
        return new HashMap<>(Maps.filterValues(props, Objects::nonNull));
    }

    public boolean deleteProperties(UUID id) {
        Objects.requireNonNull(id);
        return properties.remove(id) != null;
    }

    /**
     * Returns a copy of all the ids passed, whether or not each one had properties.
     */
    public Set<UUID> deleteProperties(Collection<UUID> ids) {
        Objects.requireNonNull(ids);
        this.properties.keySet().removeAll(ids);
        return new HashSet<>(ids);
    }

    public Set<UUID> findDevicesByType(Set<DeviceType> types) {
        return devices.entrySet().stream()
                      .filter(e -> types.contains(e.getValue().getDeviceType()))
                      .map(Map.Entry::getKey)
                      .collect(Collectors.toSet());
    }

    /**
     * Dotted message keys for address validation results, each read through getKey.
     */
    public static enum Validation {
        IPV4_SETTINGS_MISSING("ipv4.settings.missing"),

        IPV4_ADDRESS_MISSING("ipv4.address.missing"),
        IPV4_ADDRESS_DUPLICATE("ipv4.address.duplicate"),

        IPV4_PREFIX_MISSING("ipv4.prefix.missing"),

        IPV4_GATEWAY_INVALID("ipv4.gateway.invalid"),

        IPV6_ADDRESS_DUPLICATE("ipv6.address.duplicate"), IPV6_PREFIX_MISSING("ipv6.prefix.missing"),

        IPV6_ADDRESS_MISSING("ipv6.address.missing");

        @Getter private String key;

        Validation(String key) {
            this.key = key;
        }
    }


    /**
     * Equality and hash code come from Network alone, so the maps and the graph of this class take
     * no part.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Components with one vertex are reported as unconnected devices, larger ones as connected
     * groups. Example: components {A} and {B,C} give unconnected {A} and connected [{B,C}].
     */
    public Connectivity check() {

        Set<UUID> unconnected = Sets.newLinkedHashSet();
        List<Set<UUID>> connected = Lists.newLinkedList();

        this.inspector.connectedSets().forEach(c -> {
            if (c.size() == 1) {
                unconnected.addAll(c);
            } else {
                connected.add(c);
            }
        });

        return Connectivity.builder().unconnected(unconnected).connected(connected).build();
    }

    /**
     * Returns the ids that are not in the graph, as a Guava view; an empty result means every id
     * is present.
     */
    public Set<UUID> containsDevices(Set<UUID> ids) {
        return Sets.difference(ids, graphId.vertexSet());
    }

    public boolean containsDevice(UUID id) {
        return graphId.containsVertex(id);
    }

    /**
     * Returns the endpoints outside the largest group of endpoints that share a component.
     * Example: E1 and E2 share a component and E3 is alone; the intersections have sizes 2, 2 and
     * 1, {E1,E2} wins, and the result is {E3}. A fully connected graph or an empty set returns an
     * empty set.
     */
    public Set<UUID> getDisconnected(Set<UUID> endpoints) {

        if (inspector.isConnected() || endpoints.isEmpty()) {
            return Collections.emptySet();
        }

        Set<UUID> maxConnectivity = endpoints.stream()
                                             .map(inspector::connectedSetOf)
                                             .map(s -> {
                                                 return Sets.intersection(s, endpoints);
                                             })
                                             .max(Comparator.comparing(Set::size))
                                             .orElseThrow();

        return Sets.difference(endpoints, maxConnectivity).stream().collect(Collectors.toSet());

    }


    /**
     * The first id from the set's iterator serves as the reference; every other id must lie in its
     * component. A whole-graph check comes first, because a connected graph makes any subset
     * connected.
     */
    public boolean hasConnectivity(Set<UUID> devices) {
        if (devices == null || devices.isEmpty()) {
            return true;
        }

        if (devices.size() == 1 || inspector.isConnected()) {
            return true;
        }

        Iterator<UUID> deviceIterator = devices.iterator();
        UUID next = deviceIterator.next();
        Set<UUID> connectedSet = inspector.connectedSetOf(next);
        return connectedSet.containsAll(Sets.newHashSet(deviceIterator));
    }

    /**
     * Copies graphId into a new, non-listenable graph of the same type before removing anything,
     * so graphId and its inspector are unaffected. Removing a vertex also removes its edges.
     */
    private Graph<UUID, UUID> asSubGraph(Set<UUID> removedEdges, Set<UUID> removedDevices) {
        Graph<UUID, UUID> sub = GraphTypeBuilder.<UUID, UUID>forGraphType(graphType).buildGraph();

        Graphs.addGraph(sub, graphId);
        sub.removeAllVertices(removedDevices);
        sub.removeAllEdges(removedEdges);
        return sub;
    }

    /**
     * True when the whole graph is still one component after the given edges and devices are
     * removed.
     */
    public boolean checkConnectivity(Set<UUID> removedEdges, Set<UUID> removedDevices) {
        ConnectivityInspector<UUID, UUID> subGraphInspector = new ConnectivityInspector<>(asSubGraph(removedEdges, removedDevices));
        return subGraphInspector.isConnected();
    }

    /**
     * Removed devices are taken out of the check set before testing. Example: devices {A,B,C} with
     * B removed test only whether A and C still share a component in the reduced graph.
     */
    public boolean checkConnectivity(Set<UUID> removedEdges, Set<UUID> removedDevices, Set<UUID> devices) {
        if (devices == null || devices.size() == 1) {
            return true;
        }

        HashSet<UUID> devicesToCheck = Sets.newHashSet(devices);
        devicesToCheck.removeAll(removedDevices);
        if (devicesToCheck.isEmpty()) {
            return true;
        }


        ConnectivityInspector<UUID, UUID> subGraphInspector = new ConnectivityInspector<>(asSubGraph(removedEdges, removedDevices));
        Iterator<UUID> iterator = devicesToCheck.iterator();
        Set<UUID> connectedSetOf = subGraphInspector.connectedSetOf(iterator.next());
        return connectedSetOf.containsAll(Lists.newArrayList(iterator));
    }

    /**
     * Swaps the stored edge of updated for one between its current endpoints. A new connection
     * works too, because removing an absent edge id changes nothing. An empty devices set reaches
     * iterator.next() and throws NoSuchElementException.
     */
    public boolean checkConnectivity(Connection updated, Set<UUID> devices) {
        if (devices == null || devices.size() == 1) {
            return true;
        }
        Graph<UUID, UUID> subGraph = asSubGraph(Set.of(updated.getId()), Collections.emptySet());
        subGraph.addEdge(updated.getSourceDevice().getId(), updated.getDestinationDevice().getId(), updated.getId());
        ConnectivityInspector<UUID, UUID> subGraphInspector = new ConnectivityInspector<>(subGraph);
        Iterator<UUID> iterator = devices.iterator();
        return subGraphInspector.connectedSetOf(iterator.next()).containsAll(Lists.newArrayList(iterator));
    }


    public Set<UUID> getConnectedDevices(UUID id) {
        return inspector.connectedSetOf(id);
    }

    public Set<UUID> getConnectedDevices(Device device) {
        return inspector.connectedSetOf(device.getId());
    }

    public List<Set<UUID>> getConnectedSet() {
        return inspector.connectedSets();
    }

    /**
     * Collects every vertex and edge that lies on any enumerated path from the first known device
     * to each other device. Requires the devices to share a component, otherwise a
     * ConstraintViolation carrying TOPOLOGY_CONNECTIVITY is thrown.
     */
    public PartialTopology createInducedSubGraph(Set<UUID> deviceIds) {
        boolean hasConnectivity = hasConnectivity(deviceIds);
        if (!hasConnectivity) {
            throw new ConstraintViolation(deviceIds, TOPOLOGY_CONNECTIVITY, TOPOLOGY_CONNECTIVITY_MSG);
        } else {
            Set<UUID> vertices = Sets.newHashSet();
            Set<UUID> edges = Sets.newHashSet();

            Pair<Graph<UUID, UUID>, List<GraphPath<UUID, UUID>>> paths = findAllPathsBetween(deviceIds);
            paths.getValue().forEach(p -> {
                vertices.addAll(p.getVertexList());
                edges.addAll(p.getEdgeList());
            });
            return new PartialTopology(deviceIds, vertices, edges);
        }
    }

    /**
     * A ring needs at least 3 devices sharing a component, plus a path through exactly those
     * devices whose two ends are directly connected.
     */
    public boolean checkForRingValidity(Set<UUID> deviceIds) {
        if (deviceIds.size() < 3) {
            log.error("Ring cannot be formed with less than 3 devices");
            return false;
        }

        boolean hasConnectivity = hasConnectivity(deviceIds);
        if (!hasConnectivity) {
            log.error("Ring cannot be formed with devices that do not have connectivity among each other");
            return false;
        }

        Pair<Graph<UUID, UUID>, List<GraphPath<UUID, UUID>>> allPaths = findAllPathsBetween(deviceIds);

        return checkRingPath(allPaths, deviceIds);
    }

    /**
     * With exactly one manager the members must form a ring. With zero or several managers, only
     * the size and non-empty connection checks apply, and the method returns true.
     */
    public boolean checkForSubRingValidity(SubRing subRing) {

        Set<UUID> managers = subRing.getManagers();
        Set<UUID> members = subRing.getMembers();

        if (members.size() < 3) {
            log.error("SubRing needs at least 3 Devices!");
            return false;
        }

        boolean hasConnectivity = !subRing.getConnections().isEmpty();
        if (!hasConnectivity) {
            log.error("SubRing cannot be formed with devices that do not have connectivity among each other");
            return false;
        }

        if (managers.size() == 1) {
            Pair<Graph<UUID, UUID>, List<GraphPath<UUID, UUID>>> allPaths = findAllPathsBetween(members);
            return checkRingPath(allPaths, members);
        }
        return true;
    }


    /**
     * Devices in removedDevices do not count toward the minimum of 3, and paths are searched on
     * the reduced copy of the graph.
     */
    public boolean checkForRingValidity(Set<UUID> removedEdges, Set<UUID> removedDevices, Set<UUID> deviceIds) {
        HashSet<UUID> devicesToCheck = Sets.newHashSet(deviceIds);
        devicesToCheck.removeAll(removedDevices);
        if (devicesToCheck.size() < 3) {
            log.error("Ring cannot be formed with less than 3 devices");
            return false;
        }

        boolean checkConnectivity = checkConnectivity(removedEdges, removedDevices, deviceIds);
        if (!checkConnectivity) {
            log.error("Ring cannot be formed with devices that do not have connectivity among each other");
            return false;
        }

        Pair<Graph<UUID, UUID>, List<GraphPath<UUID, UUID>>> allPaths = findAllPathsBetween(removedEdges, removedDevices, devicesToCheck);

        return checkRingPath(allPaths, devicesToCheck);
    }

    /**
     * Connectivity and paths are evaluated on a copy in which the connection's edge runs between
     * its updated endpoints.
     */
    public boolean checkForRingValidity(Connection updated, Set<UUID> deviceIds) {
        if (deviceIds.size() < 3) {
            log.error("Ring cannot be formed with less than 3 devices");
            return false;
        }

        boolean checkConnectivity = checkConnectivity(updated, deviceIds);
        if (!checkConnectivity) {
            log.error("Ring cannot be formed with devices that do not have connectivity among each other");
            return false;
        }

        Set<Connection> updatedConnections = connections.values().stream().filter(c -> !updated.getId().equals(c.getId()))
                                                        .collect(Collectors.toSet());
        updatedConnections.add(updated);

        Pair<Graph<UUID, UUID>, List<GraphPath<UUID, UUID>>> allPaths = findAllPathsBetween(updated, deviceIds);

        return checkRingPath(allPaths, deviceIds);
    }

    /**
     * Accepts a path with n vertices and n-1 edges that covers every id, and whose start and end
     * share an edge in the graph the paths came from. Example: edges A-B, B-C, C-A and ids
     * {A,B,C}; path A-C-B qualifies because A-B closes it. Without C-A, path A-B-C has no edge
     * from A to C, so the result is false.
     */
    public boolean checkRingPath(Pair<Graph<UUID, UUID>, List<GraphPath<UUID, UUID>>> allPaths, Set<UUID> deviceIds) {
        Optional<GraphPath<UUID, UUID>> first = Optional.ofNullable(allPaths.getValue()).stream()
                                                        .flatMap(Collection::stream).filter(p -> p.getVertexList().size() == deviceIds.size())
                                                        .filter(p -> p.getEdgeList().size() == deviceIds.size() - 1).filter(path -> {
                    Set<UUID> difference = Sets.difference(deviceIds, Sets.newHashSet(path.getVertexList()));
                    return difference.isEmpty();
                }).filter(path -> {
                    // Looks up the closing edge in the graph stored with the paths, so checks
                    // built on a reduced or updated copy see that copy's edges.
                    Set<UUID> edges = allPaths.getKey().getAllEdges(path.getStartVertex(), path.getEndVertex());
                    return !CollectionUtils.isEmpty(edges);
                }).findFirst();
        return first.isPresent();
    }

    /**
     * Returns every connection with both ends in the set, including chords, not only the edges of
     * a cycle.
     */
    public List<Connection> getRingPath(Set<UUID> deviceIds) {
        return getConnections().values()
                               .stream()
                               .filter(c -> deviceIds.contains(c.getSourceDevice().getId()) && deviceIds.contains(
                                       c.getDestinationDevice().getId()))
                               .toList();
    }

    /**
     * Same length test as checkRingPath, but without the coverage and closing-edge checks, so the
     * path found may pass through devices outside the set.
     */
    public Optional<GraphPath<UUID, UUID>> getSegmentPath(Pair<Graph<UUID, UUID>, List<GraphPath<UUID, UUID>>> allPaths,
                                                          Set<UUID> deviceIds) {
        return Optional.ofNullable(allPaths.getValue()).stream()
                       .flatMap(Collection::stream)
                       .filter(p -> p.getVertexList().size() == deviceIds.size())
                       .filter(p -> p.getEdgeList().size() == deviceIds.size() - 1).findFirst();
    }

    /**
     * The guard counts all devices in the topology, not the argument; the result is the union of
     * the edges on every enumerated path.
     */
    public Set<UUID> getAllPathConnections(Set<UUID> deviceIds) {
        if (devices.size() < 2) {
            return Collections.emptySet();
        }
        Pair<Graph<UUID, UUID>, List<GraphPath<UUID, UUID>>> pathsBetween = findAllPathsBetween(deviceIds);
        return pathsBetween.getValue().stream().map(GraphPath::getEdgeList).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    /**
     * Ids not in devices are skipped; when none remain, deviceIterator.next() throws
     * NoSuchElementException. The first path from the source to itself is added, so the source is
     * covered even when no other device follows. Each Yen iterator is drained, so all loopless
     * paths to each target are collected, and that number can grow quickly on meshed graphs.
     */
    private Pair<Graph<UUID, UUID>, List<GraphPath<UUID, UUID>>> findAllPathsBetween(Set<UUID> deviceIds) {
        LinkedList<GraphPath<UUID, UUID>> paths = Lists.newLinkedList();
        if (deviceIds == null || deviceIds.isEmpty()) {
            return Pair.of(graphId, paths);
        }

        Iterator<UUID> deviceIterator = deviceIds.stream().filter(devices::containsKey).toList().iterator();
        UUID source = deviceIterator.next();

        paths.add(new YenShortestPathIterator<>(graphId, source, source).next());

        while (deviceIterator.hasNext()) {
            Iterators.addAll(paths, new YenShortestPathIterator<>(graphId, source, deviceIterator.next()));
        }
        return Pair.of(graphId, paths);
    }

    private Pair<Graph<UUID, UUID>, List<GraphPath<UUID, UUID>>> findAllPathsBetween(Set<UUID> removedEdges,
                                                                                     Set<UUID> removedDevices,
                                                                                     Set<UUID> deviceIds) {
        LinkedList<GraphPath<UUID, UUID>> paths = Lists.newLinkedList();
        if (deviceIds == null || deviceIds.isEmpty()) {
            return Pair.of(graphId, paths);
        }

        // Ids of removed devices are skipped, and the paths come from the reduced copy, which is
        // returned with them. Unlike the variant above, no path from the source to itself is
        // added.
        HashSet<UUID> devicesToCheck = Sets.newHashSet(this.devices.keySet());
        devicesToCheck.removeAll(removedDevices);
        Iterator<UUID> deviceIterator = deviceIds.stream().filter(id -> devicesToCheck.contains(id)).toList().iterator();
        UUID source = deviceIterator.next();
        Graph<UUID, UUID> subGraph = asSubGraph(removedEdges, removedDevices);
        while (deviceIterator.hasNext()) {
            Iterators.addAll(paths, new YenShortestPathIterator<>(subGraph, source, deviceIterator.next()));
        }
        return Pair.of(subGraph, paths);
    }

    public Pair<Graph<UUID, UUID>, List<GraphPath<UUID, UUID>>> findAllPathsBetween(Connection updated, Set<UUID> deviceIds) {
        LinkedList<GraphPath<UUID, UUID>> paths = Lists.newLinkedList();
        // The guard tests the topology's device map, not deviceIds; the paths come from a copy in
        // which updated runs between its current endpoints.
        if (devices == null || devices.size() == 1) {
            return Pair.of(graphId, paths);
        }

        Graph<UUID, UUID> subGraph = asSubGraph(Set.of(updated.getId()), Collections.emptySet());
        subGraph.addEdge(updated.getSourceDevice().getId(), updated.getDestinationDevice().getId(), updated.getId());
        Iterator<UUID> deviceIterator = deviceIds.stream().filter(devices::containsKey).toList().iterator();
        UUID source = deviceIterator.next();
        while (deviceIterator.hasNext()) {
            Iterators.addAll(paths, new YenShortestPathIterator<>(subGraph, source, deviceIterator.next()));
        }
        return Pair.of(subGraph, paths);
    }


    /**
     * Reads the device's edges from the graph and maps each edge id back to its stored connection;
     * a null id gives an empty set.
     */
    public Set<Connection> getConnectionsByDeviceId(UUID id) {
        return Optional.ofNullable(id).map(graphId::edgesOf).orElse(Collections.emptySet()).stream()
                       .map(this.connections::get).collect(Collectors.toSet());
    }

    public int getNodeCount() {
        return graphId.vertexSet().size();
    }

    /**
     * Returns the ids from deviceIds whose stored device has the given type; a null or empty input
     * gives an empty set.
     */
    public Set<UUID> filterByDeviceType(DeviceType type, Set<UUID> deviceIds) {
        if (deviceIds == null || deviceIds.isEmpty()) {
            return Collections.emptySet();
        }
        return deviceIds.stream().map(devices::get).filter(d -> d.getDeviceType() == type).map(BaseId::getId).collect(Collectors.toSet());
    }
}
