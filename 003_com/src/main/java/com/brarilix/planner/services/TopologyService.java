package com.brarilix.planner.services;

import com.brarilix.planner.controllers.model.topology.DeviceType;
import com.brarilix.planner.model.base.topology.Connection;
import com.brarilix.planner.model.base.topology.Connectivity;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Group;
import com.brarilix.planner.model.base.topology.PartialTopology;
import com.brarilix.planner.model.base.topology.PortInfo;
import com.brarilix.planner.model.base.topology.Topology;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Topology store over devices, connections, groups and their properties; devices are the nodes and
 * connections the edges of its graph.
 */
public interface TopologyService {

    /**
     * Creates connection including properties related to the connection and
     * adds properties including related VLAN and subnet configurations.
     *
     * @param id connection identifier
     * @param sourceId source device identifier
     * @param targetId target device identifier
     * @param mediumType connection medium type refer to
     * {@see com.brarilix.planner.model.base.product.PortMedium}
     * @param sourcePort source port name refer to
     * {@see com.brarilix.planner.model.base.product.Product.PortSpec#getCode()}
     * @param targetPort target port name refer to
     * {@see com.brarilix.planner.model.base.product.Product.PortSpec#getCode()}
     * @return connection
     */
    Connection createConnection(UUID id, UUID sourceId, UUID targetId, String mediumType, PortInfo sourcePort,
                                       PortInfo targetPort);

    /**
     * Creates connection between the devices using defined type and ports.
     *
     * @param source source device
     * @param target target device
     * @param connectionType type of the connection
     * @param sourcePort name of the source port
     * @param targetPort name of the target port
     * @return created connection with new identifier
     */
    Connection connect(Device source, Device target, String connectionType, PortInfo sourcePort,
                              PortInfo targetPort);

    /**
     * Plain create; the overload taking a product code is the one that records the code.
     */
    Device createDevice(Device deviceProperties);

    Group createGroup(Group group);

    /**
     * Deletes connection and all depended properties.
     *
     * @param id connection identifier
     */
    void deleteConnection(UUID id);

    /**
     * Deletes connections and all depended properties.
     *
     * @param ids connection identifiers
     * @return connection identifiers that have not been found for deleting
     */
    Set<UUID> deleteConnections(Collection<UUID> ids);

    /**
     * Deletes device including all related connections and properties.
     *
     * @param id device identifier
     */
    void deleteDevice(UUID id);

    /**
     * Deletes devices and all connections to the devices and related
     * properties for connections and devices.
     *
     * @param deviceIds related device identifiers
     * @return identifiers that have not been found for deleting
     */
    Set<UUID> deleteDevices(Collection<UUID> deviceIds);

    /**
     * Deletes group and related properties.
     *
     * @param id group identifier
     */
    void deleteGroup(UUID id);

    /**
     * Deletes related properties to topology objects.
     *
     * @param topologyObjectIds topology object identifier
     * @return identifier that have not been found for deleting
     */
    Set<UUID> deleteProperties(Collection<UUID> topologyObjectIds);

    /**
     * Deletes related properties to topology objects.
     *
     * @param topologyObjectId relevant topology object identifier
     */
    void deleteProperties(UUID topologyObjectId);

    /**
     * Lookups by id return an empty Optional when nothing matches.
     */
    Optional<Connection> findConnectionById(UUID connectionId);

    Optional<Device> findDeviceById(UUID deviceId);

    /**
     * All devices of the topology, without filtering.
     */
    Collection<Device> findAllDevices();

    Map<String, Object> findPropertiesByObjectId(UUID topologyObjectId);

    /**
     * The default topology may be absent, hence Optional; setDefaultTopology below replaces it.
     */
    Optional<Topology> getDefaultTopology();

    Collection<Group> getGroups();

    /**
     * Properties are a string-keyed map with Object values, stored per topology object id.
     */
    Map<String, Object> saveProperties(UUID topologyObjectId, Map<String, Object> propertiesData);

    void setDefaultTopology(Topology topology);

    /**
     * Updates devices. If device is updated during connection creation
     * consistency of connection is not guaranteed so application must ensure
     * that update is made only with approve of correct assignment to endpoints
     * of connection.
     *
     * @param device device to be updated
     * @return updated devices
     */
    Device updateDevice(Device device);

    /**
     * Updates connections. If connection is updated during connection creation
     * consistency of topology is not guaranteed so application must ensure
     * that update is made only with approve of connection with endpoint device.
     *
     * @param connection connection with updated values and identifier
     * @return updated connection
     */
    Connection updateConnection(Connection connection);

    /**
     * Updates group object.
     *
     * @param group object to be updated
     * @return updated group
     */
    Group updateGroup(Group group);

    /**
     * Updates properties related to target topology object.
     *
     * @param topologyObjectId target topology object identifier
     * @param newData new date to be applied
     * @return whole properties data
     */
    Map<String, Object> updateProperties(UUID topologyObjectId, Map<String, Object> newData);

    Optional<Group> findGroupById(UUID groupId);

    /**
     * Group names serve as a lookup key; at most one match is returned.
     */
    Optional<Group> findGroupByName(String name);

    /**
     * Returns at most one group for the given device.
     */
    Optional<Group> findGroupByDeviceId(UUID deviceId);

    /**
     * Returns the connectivity props of the whole topology including
     * unconnected nodes and edges.
     *
     * @return the connectivity
     */
    Connectivity getConnectivity();

    /**
     * Checks the connectivity of the connections between the specified devices.
     *
     * @param devices consisting of devices identifier
     * @return if the topology is fully connected or not
     */
    boolean checkConnectivity(Set<UUID> devices);

    /**
     * Checks the connectivity of the connections between the specified devices
     * where all connection are skipped. Skipped paramaeter is defined for TOR
     * and OAM-GAN Ring in the study.
     *
     * @param devices consisting of devices identifier (only members in the
     * array are considered in the calculation)
     * @param rings group of ring identifiers to be skipped in creation of graph
     * @param subnets group of subnet identifiers to be skipped in creation of
     * graph
     * @return if the topology is fully connected or not
     */
    boolean checkConnectivity(Set<UUID> devices, Set<UUID> rings, Set<UUID> subnets);

    /**
     * Creates a connection between the devices with new ports.
     *
     * @param source source device
     * @param target target device
     * @param name id of the connection
     * @return connection or empty if the connection could not be established
     */
    Connection connect(Device source, Device target, String name);

    /**
     * Connects two devices with a generated default name.
     *
     * @param source source device
     * @param target target device
     * @return connection or empty if the connection could not be established
     */
    Connection connect(Device source, Device target);

    /**
     * Connects two devices by their ids with a generated default name.
     *
     * @param sourceId source device id
     * @param targetId destination device id
     * @return connection or empty if the connection could not be established
     */
    Connection connect(UUID sourceId, UUID targetId);

    /**
     * Function which returns the partial topology of the given devices. This
     * includes the devices and connections between these devices.
     *
     * @param deviceIds to get the topology for
     * @return the partial topology from the topology service, to avoid heavy
     * copying of objects in the service it only returns references to the
     * topology objects
     */
    PartialTopology getPartialTopology(Set<UUID> deviceIds);

    /**
     * Returns all connections related to given device.
     *
     * @param deviceId referenced node in graph
     * @return set of all connections related to given device
     */
    Set<Connection> findConnectionsByDeviceId(UUID deviceId);

    /**
     * Returns PortInfo objects; getUsedPorts returns plain port code strings instead.
     */
    Set<PortInfo> findPortInfoByDeviceId(UUID deviceId);

    /**
     * Finds a device which is connected to the given deviceId via the given
     * connection.
     *
     * @param deviceId device id used to search for
     * @param connectionId connectionId which should be used
     * @return the searched device if found in Optional or an empty one
     */
    Optional<Device> findOppositeDevice(UUID deviceId, UUID connectionId);

    /**
     * Checks the connectivity of the connections between the specified devices
     * where all connection are skipped except the given skipped parameter.
     * Skipped paramaeter is defined for TOR and OAM-GAN Ring in the study.
     *
     * @param skipped connection identifier which shall not skipped.
     * @param devices consisting of devices identifier (only members in the
     * array are considered in the calculation)
     * @return if the topology is fully connected or not
     */
    boolean checkConnectivity(Connection skipped, Set<UUID> devices);

    /**
     * Returns with the number of all assigned devices in the topology
     *
     * @return number of all devices in topology layer
     */
    int getNodeCount();

    /**
     * Finds and returns with the neighbor devices of the selected device based
     * on the locations in topology. Excludes the device from physical topology
     * part.
     *
     * @param deviceId selected device which neighbor are searched for
     * @return the neighbor devices
     */
    Set<Device> neighborDeviceSetOf(UUID deviceId);

    /**
     * Finds and returns with the ids of neighbor devices of selected device.
     * This method finds the same devices as neighborDeviceSetOf but only returns
     * their ids.
     *
     * @param deviceId selected device which neighbor are searched for
     * @return IDs of neighbor devices
     */
    Set<UUID> neighborDeviceIdSetOf(UUID deviceId);


    /**
     * Finds devices in topology based on the set types.
     *
     * @param deviceTypes the set of types which has to be possessed by the
     * devices
     * @return the id of type matching devices
     */
    Set<UUID> findDevicesByType(Set<DeviceType> deviceTypes);

    /**
     * Retrieves all the assigned device from topology by the devices'
     * identifiers.
     *
     * @return ids of devices
     */
    Set<UUID> getAllDeviceIds();

    /**
     * Checks the connectivity of the connections between the specified devices
     * with ring connections. Skipped connections are defined for TOR and
     * OAM-GAN Ring in the study, but OAM-GAN items are included.
     *
     * @param devices consisting of devices identifier (only members in the
     * array are considered in the calculation)
     * @param rings group of ring identifiers to be skipped in creation of graph
     * @param subnets group of subnet identifiers to be skipped in creation of
     * graph
     * @return if the topology is fully connected or not
     */
    boolean checkRingConnectivity(Set<UUID> devices, Set<UUID> rings, Set<UUID> subnets);

    /**
     * Checks the connectivity of the connections between the specified devices
     * where all connection are skipped except the ring connection. Skipped
     * parameter is defined for TOR and OAM-GAN Ring in the study, but
     * excluded skipped connection.
     *
     * @param skipped ring connection which have been found.
     * @param devices consisting of devices identifier (only members in the
     * array are considered in the calculation)
     * @return if the topology is fully connected or not
     */
    boolean checkRingConnectivity(Connection skipped, Set<UUID> devices);

    /**
     * Creates connection including properties related to the connection and
     * adds properties including related VLAN and subnet configurations.
     *
     * @param connection connection data to be saved
     * @return created connection
     */
    Connection createConnection(Connection connection);

    /**
     * Builds connection including properties related to the connection and
     * adds properties including related VLAN and subnet configurations.
     *
     * @param id connection identifier
     * @param sourceId source device identifier
     * @param targetId target device identifier
     * @param name connection name
     * @param sourcePort source port info
     * @param targetPort target port info
     * @return connection
     */
    Connection buildConnection(UUID id, UUID sourceId, UUID targetId, String name, PortInfo sourcePort,
            PortInfo targetPort);

    /**
     * Finds next available port for device based on port layout defined.
     *
     * @param deviceId device to perform port search on
     * @return found port or null if no available port on device.
     */
    PortInfo findNextAvailablePort(UUID deviceId);

    /**
     * This method finds the connections for given device in the physical layer
     * and updates the ports for the found connections with provided values.
     *
     * @param deviceId device to perform updating connections
     * @param connections updated connections with new ports
     * @return updated connections with new ports
     */
    Collection<Connection> updatePorts(UUID deviceId, Collection<Connection> connections);

    /**
     * Verifies if the given devices are active within the currently loaded
     * topology.
     *
     * @param deviceIds to check for
     * @return device ids that are not active in the current topology
     */
    Set<UUID> containsDevices(Set<UUID> deviceIds);

    /**
     * Returns the set of device IDs which are not connected with any
     * connection.
     *
     * @param deviceIds IDs of devices which are checked
     * @return IDs of unconnected devices in the set
     */
    Set<UUID> findUnconnectedDevices(Set<UUID> deviceIds);

    /**
     * Deletes all data in topology layer.
     */
    void deleteAll();

    /**
     * Fetches the product code associated with given device in the topology.
     *
     * @param deviceId id of device
     * @return product code of the device, empty if not found
     */
    Optional<String> getProductCode(UUID deviceId);

    /**
     * Stores product code associated with given device and creates the
     * properties of the given device if they have not already existed.
     * <p>
     * Method updates only the product code of existing device and ignores
     * the rest of the properties.
     * </p>
     * @param physical device properties including new product code
     * @param code product code of the device
     * @return updated properties of device
     */
    Device createDevice(Device physical, String code);

    /**
     * This method finds the correct ports for the device and updates these ports for
     * the device.
     *
     * @param physical device with new ports and speeds
     * @param code product code for logical values of device
     * @return updated device
     */
    Device updateDevice(Device physical, String code);

    /**
     * Method collects all used ports of the device in topology.
     *
     * @param deviceId id of device
     * @return used ports
     */
    Set<String> getUsedPorts(UUID deviceId);

}
