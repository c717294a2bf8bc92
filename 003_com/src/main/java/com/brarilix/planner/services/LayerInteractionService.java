package com.brarilix.planner.services;

import com.brarilix.planner.controllers.model.topology.ConnectionDto;
import com.brarilix.planner.model.base.topology.Connection;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Group;
import com.brarilix.planner.model.base.topology.PortInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Entry point for changes that have to reach every layer together, so that devices, connections,
 * properties, gateways and subnet members stay aligned across them.
 */
public interface LayerInteractionService {

    /**
     * Deletes connections from all layers. This includes connections,
     * properties, gateways and members of subnets.
     *
     * @param connectionIds ids of connections
     */
    void deleteConnections(Set<UUID> connectionIds);

    /**
     * Deletes devices from all layers. This includes devices, connections,
     * properties, gateways and members of subnets.
     *
     * @param deviceIds ids of devices
     */
    void deleteDevices(Set<UUID> deviceIds);

    /**
     * This method finds the correct ports for the device in all layers and
     * updates these ports for the device.
     *
     * @param physical device with new ports and speeds
     * @param productCode product code
     * @return updated device
     */
    Device updateDevice(Device physical, String productCode);

    /**
     * Updates the connection for ports, speeds and selected ports in all
     * layers.
     *
     * @param connectionId connection ID
     * @param startId start object ID
     * @param endId end object ID
     * @param connectionType physical, redundancy, vlan
     * @param sourcePort source port info
     * @param targetPort destination port info
     * @param sourcePortCodes selected ports for source
     */
    Connection updateConnection(UUID connectionId, UUID startId, UUID endId, String connectionType,
                                     PortInfo sourcePort, PortInfo targetPort, Map<String, Object> sourcePortCodes);

    /**
     * Creates a new connection for redundancy, vlan and subnet layers.
     *
     * @param connectionId physical connection id
     * @param startId source device
     * @param endId target device
     * @param connectionType connection type
     * @param sourcePort source port info
     * @param targetPort target port info
     * @param sourcePortCodes selected ports for source
     */
    Connection createConnection(UUID connectionId, UUID startId, UUID endId, String connectionType,
            PortInfo sourcePort, PortInfo targetPort, Map<String, Object> sourcePortCodes );

    /**
     * Updates the connection for start and end devices in all layers.
     *
     * @param connectionId connection ID
     * @param startId start object ID
     * @param endId end object ID
     */
    Connection updateConnection(UUID connectionId, UUID startId, UUID endId);

    /**
     * Partially deletes the topology, a group of devices and connections by
     * deleting all connections between the devices from all layers. This
     * includes connections, properties, gateways and members of subnets.
     *
     * @param deviceIds devices to be deleted
     * @param connectionIds connections to be deleted
     */
    void deletePartialTopology(Set<UUID> deviceIds, Set<UUID> connectionIds);

    /**
     * Updates connections which have been already connected to the device with
     * id provided.
     *
     * @param deviceId device id
     * @param connections list of all connections of the device, selected codes
     * are updated with new ports for those connected ones
     * @return updated connections with selected codes
     */
    Collection<Connection> updatePorts(UUID deviceId, Collection<ConnectionDto> connections);

    /**
     * Creates the device in the physical layer and returns with the updated
     * object.
     * <p>
     * Physical device will have properties:
     * <ul>
     * <li>name</li>
     * <li>product code</li>
     * <li>dimensions</li>
     * <li>ports with speed</li>
     * <li>n-1 power supplies</li>
     * <li>n-1 redundant fans</li>
     * <li>power usage</li>
     * <li>meaning</li>
     * <li>latitude</li>
     * <li>longitude</li>
     * <li>id</li>
     * </ul>
     * Logical device
     * <ul>
     * <li>id</li>
     * <li>name</li>
     * <li>availablePorts</li>
     * </ul>
     *
     * @param device device to be created
     * @param productCode product code of the device
     * @return physical device
     */
    Device createDevice(Device device, String productCode);

    /**
     * Creates the group in the physical layer.
     *
     * @param group group to be created
     * @return created group
     */
    Group createGroup(Group group);

    /**
     * Updates the group in the physical layer.
     *
     * @param group group to be updated
     * @return updated group
     */
    Group updateGroup(Group group);
}
