/*
 * Declares model-level VLAN operations: create, update and delete of Vlan entities, membership
 * changes by device id, per-object property maps, and get and set of the whole VlanLayer. Lookups
 * return Sets, Optionals or maps from member or connection ids to VLANs.
 */
package com.brarilix.planner.services;

import com.brarilix.planner.model.base.topology.PartialTopology;
import com.brarilix.planner.model.base.vlan.Vlan;
import com.brarilix.planner.model.base.vlan.VlanLayer;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface VlanService {
    public Vlan create(Vlan vlan);

    public void deleteVlan(UUID id);

    public Vlan update(Vlan vlanDto);

    public Set<Vlan> findAllVlans();

    public Vlan findVlanById(UUID id);

    public Set<Vlan> findVlansByIds(Collection<UUID> vlanIds);

    /**
     * Takes the whole collection of device ids for one VLAN and returns a single Vlan.
     */
    public Vlan updateVlanEndpoints(UUID vlanId, Collection<UUID> deviceIds);

    public Set<UUID> findUnconnectedByVlanId(UUID id);

    public void setDefaultVlanLayer(VlanLayer vlanLayer);

    public Set<Vlan> findByMembers(Collection<UUID> memberIds);

    /**
     * Returns Optional, so at most one Vlan is reported for the removed device.
     */
    public Optional<Vlan> removeDeviceFromVlan(UUID deviceId);

    public Set<Vlan> findAvailableVlanForDevice(UUID id);

    public VlanLayer getVlanLayer();

    public Map<String, Object> findPropertiesByObjectId(UUID objectId);

    /**
     * Bulk overload returns a Set of UUIDs, while the single-id overload returns nothing.
     */
    public Set<UUID> deleteProperties(Collection<UUID> topologyObjectIds);

    public void deleteProperties(UUID topologyObjectId);

    public Map<String, Object> saveProperties(UUID topologyObjectId, Map<String, Object> propertiesData);

    public Map<String, Object> updateProperties(UUID topologyObjectId, Map<String, Object> newData);

    public Optional<Vlan> findMemberByDeviceId(UUID id);

    /**
     * Maps each member id to a single Vlan, whereas findConnectionsUsedByVlan maps each id to a
     * Set.
     */
    public Map<UUID, Vlan> getMemberToVlanMapping();

    public Map<UUID, Set<Vlan>> findConnectionsUsedByVlan();

    /**
     * Takes a set of VLAN ids and returns one PartialTopology for all of them.
     */
    public PartialTopology getPartialTopology(Set<UUID> vlanIds);

    public void deleteAll();

    /**
     * Deletes the provided members from vlans within the Vlan layer.
     *
     * @param memberIds ids of the members to be removed
     */
    public void deleteMembers(Set<UUID> memberIds);
}
