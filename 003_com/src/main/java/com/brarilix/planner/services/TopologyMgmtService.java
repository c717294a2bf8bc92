package com.brarilix.planner.services;

import com.brarilix.planner.controllers.model.topology.ConnectionDto;
import com.brarilix.planner.controllers.model.topology.ConnectivityDto;
import com.brarilix.planner.controllers.model.topology.DeviceDto;
import com.brarilix.planner.controllers.model.topology.GroupDto;
import com.brarilix.planner.controllers.model.topology.PartialTopologyDto;
import com.brarilix.planner.controllers.model.topology.PropertiesDto;
import com.brarilix.planner.controllers.model.topology.TopologyDto;
import com.brarilix.planner.model.base.Validation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * DTO-facing topology operations; per their docs, the bulk deletes ignore unknown ids rather than
 * failing.
 */
public interface TopologyMgmtService {

    DeviceDto createDevice(DeviceDto deviceDto);

    /**
     * Deletes the device and all connections and properties associated with the
     * device.
     *
     * @param deviceId device id
     */
    void deleteDevice(UUID deviceId);

    /**
     * Deletes connection and associated properties as well connection itself as
     * in basic topology.
     *
     * @param connectionId related connection id
     */
    void deleteConnection(UUID connectionId);

    DeviceDto getDevice(UUID deviceId);

    /**
     * Connections are called edges here, in the graph sense used by the connectivity checks, where
     * devices are the vertexes.
     */
    ConnectionDto getEdge(UUID connectionId);

    TopologyDto getTopology();

    /**
     * Performs partial update of the device.
     *
     * @param deviceDto partially updated device, all the properties of the
     * device must be set including ID
     * @return the whole device object including fix fields such as ID
     */
    DeviceDto updateDevice(DeviceDto deviceDto);

    /**
     * Properties are a string-keyed map with Object values; saveProperties returns a map of the
     * same shape.
     */
    Map<String, Object> findProperties(UUID topologyObjectId);

    Map<String, Object> saveProperties(UUID topologyObjectId, Map<String, Object> propertiesData);

    /**
     * Deletes properties related to the object.
     *
     * @param topologyObjectId topology object id (device or connection)
     */
    void deleteProperties(UUID topologyObjectId);

    /**
     * Deletes properties related to given objects.
     * <p>
     * If unknown ids are used as argument those are ignored.
     * </p>
     *
     * @param topologyObjectIds ids of the topology object (device or
     * connection)
     * @return ids of object which already had properties of physical layer
     */
    Set<UUID> deleteProperties(Collection<UUID> topologyObjectIds);

    /**
     * Deletes connections and relevant properties for given collection of
     * device ids.
     * <p>
     * If unknown ids are used as argument those are ignored.
     * </p>
     *
     * @param deviceIds ids of the devices
     */
    void deleteDevices(Set<UUID> deviceIds);

    /**
     * Deletes connections and relevant properties for given collection of
     * connection ids.
     * <p>
     * If unknown ids are used as argument those are ignored.
     * </p>
     *
     * @param connectionIds ids of the connections
     */
    void deleteConnections(Set<UUID> connectionIds);

    /**
     * Bulk form of createDevice; createConnection and updateDevice below come in the same single
     * and collection pairs.
     */
    Collection<DeviceDto> createDevice(Collection<DeviceDto> deviceDtos);

    ConnectionDto createConnection(ConnectionDto connection);

    Collection<ConnectionDto> createConnection(Collection<ConnectionDto> connectionDtos);

    /**
     * Takes a list of properties DTOs so several objects are updated in one call.
     */
    Collection<PropertiesDto> updateProperties(List<PropertiesDto> propertiesDtos);

    GroupDto createGroup(GroupDto group);

    GroupDto updateGroup(GroupDto group);

    List<GroupDto> getGroups();

    void deleteGroup(UUID groupId);

    GroupDto getGroup(UUID groupId);

    /**
     * Returns a List here, whereas TopologyService.getAllDeviceIds returns a Set.
     */
    List<UUID> getAllDeviceIds();

    Collection<DeviceDto> updateDevice(Collection<DeviceDto> deviceDtos);

    /**
     * One map of string keys to string values is given for all listed devices, unlike the
     * Object-valued property maps elsewhere.
     */
    Collection<DeviceDto> patch(Collection<UUID> deviceIds, Map<String, String> propertyKeyValues);

    /**
     * Checks topology if all devices are connected. Devices are the vertexes
     * and connections are the edges.
     *
     * @return the connectivity of the topology
     */
    ConnectivityDto check();

    /**
     * Checks topology if devices with given IDs are connected. Devices are the
     * vertexes and connections are the edges. Result takes into account only
     * devices with given id. Other devices does not share the connectivity
     * check.
     *
     * @param deviceIds devices
     * @return true if devices are connected
     */
    boolean isConnected(Set<UUID> deviceIds);

    /**
     * Returns a PartialTopologyDto, the same type deletePartialTopology takes.
     */
    PartialTopologyDto findPartialTopologyByDeviceIds(Set<UUID> deviceIds);

    /**
     * Deletes the devices and connections identified by the devices as well
     * related properties between devices and connections.
     *
     * @param updatedPartialTopology topology that contains devices and
     * connections identifiers
     */
    void deletePartialTopology(PartialTopologyDto updatedPartialTopology);

    /**
     * Updates connection properties. ID of connection and endpoints must be the
     * same.
     *
     * @param connection to be updated
     * @return updated connection
     */
    ConnectionDto updateConnection(ConnectionDto connection);

    /**
     * Updates connection properties.
     *
     * @param connections to be updated
     * @return updated connections
     */
    Collection<ConnectionDto> updateConnection(Collection<ConnectionDto> connections);

    /**
     * Looks for connections related to the given device identifier in the
     * physical layer.
     *
     * @param deviceId device identifier
     * @return connections related to the device
     */
    Collection<ConnectionDto> getConnectionsByDeviceId(UUID deviceId);

    /**
     * Updates connections which have been already connected to the device with
     * id provided.
     *
     * @param deviceId id of the device the connections have been added to
     * @param connections all connections of device, the usedPorts are updated
     * for those connected ones
     *
     * @return connections with updated used ports
     */
    Collection<ConnectionDto> updatePorts(UUID deviceId, Collection<ConnectionDto> connections);

    /**
     * Connects two devices given as DTOs and returns the connection created between them.
     */
    ConnectionDto connect(DeviceDto start, DeviceDto end);

    /**
     * Of the given ids, returns those that have no connection.
     */
    Set<UUID> findUnconnectedDevices(Set<UUID> deviceIds);
    /**
     * Does several validation on the the ports - assigned to devices,
     * connections and groups. The validations are based on constraints of the
     * source and target products - devices' products' medium, port types - and
     * are reported to the caller with detailed reports.
     * <p>
     * This method is not supposed for validation aimed to the properties of
     * assigned VLANs as it operates on topology objects only. Unassigning of
     * a port having an attached VLAN leads to an exception on the VLAN layer
     * and that may not be shown in the reports.
     * </p>
     *
     * @param group group being validated
     * @return all possible errors and warnings produces by the useful
     * validations towards the current state of topology stored in the
     * service
     */
    List<Validation> validateGroup(GroupDto group);
}
