/*
 * Spring service that hands VLAN storage, lookup, membership and property work to one VlanLayer
 * held in a field, and uses TopologyService for neighbour lookups and partial topologies. init
 * builds the layer from the default topology after injection, and setDefaultVlanLayer can replace
 * it, so each call uses whatever layer is current. Updates load the stored VLAN, copy changes onto
 * it, then hand it back to the layer. Connection usage expands each VLAN's members into a partial
 * topology and groups the edges back to the VLANs that use them.
 */
package com.brarilix.planner.services;

import com.google.common.collect.Sets;
import com.brarilix.planner.controllers.model.vlan.VlanMapper;
import com.brarilix.planner.model.base.topology.PartialTopology;
import com.brarilix.planner.model.base.vlan.Vlan;
import com.brarilix.planner.model.base.vlan.VlanLayer;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VlanServiceImpl implements VlanService {
    @Autowired
    private TopologyService topo;

    private VlanLayer vlanLayer ;
    @Autowired
    private VlanMapper mapper;

    @PostConstruct
    void init() {
        // Runs after field injection, so topo is set; with no default topology the layer is built
        // with null.
        vlanLayer = new VlanLayer( topo.getDefaultTopology().orElse(null));
    }

    @Override
    public void setDefaultVlanLayer(VlanLayer vlanLayer) {
        this.vlanLayer = vlanLayer;
        // Only a layer passed in here gets an init call from this class.
        vlanLayer.init();
    }

    @Override
    public Vlan create(Vlan vlan) {
        return vlanLayer.create(vlan);
    }

    @Override
    public void deleteVlan(UUID id) {
        vlanLayer.delete(id);
        // Deleting a VLAN also drops the properties stored under its id.
        vlanLayer.deleteProperties(id);
    }

    @Override
    public Vlan update(Vlan vlan) {
        // An unknown id throws NoSuchElementException, so update never creates a VLAN; the mapper
        // copies the incoming fields onto the stored instance, which is then saved.
        Vlan existing = vlanLayer.findVlanById(vlan.getId()).orElseThrow();
        mapper.update(vlan, existing);
        return vlanLayer.update(existing);
    }

    @Override
    public Set<Vlan> findAllVlans() {
        return vlanLayer.getAllVlans();
    }

    @Override
    public Vlan findVlanById(UUID id) {
        // Returns null rather than an empty Optional for an unknown id.
        return vlanLayer.findVlanById(id).orElse(null);
    }

    @Override
    public Set<UUID> findUnconnectedByVlanId(UUID id) {
        return vlanLayer.findUnconnectedMembersByVlanId(id);
    }

    @Override
    public Vlan updateVlanEndpoints(UUID id, Collection<UUID> endpoints) {
        Vlan existing = vlanLayer.findVlanById(id).orElseThrow();
        // Members are replaced wholesale, not merged, using a new HashSet built from the caller's
        // collection.
        existing.setMembers(Sets.newHashSet(endpoints));
        return vlanLayer.update(existing);
    }

    @Override
    public Set<Vlan> findVlansByIds(Collection<UUID> ids) {
        return vlanLayer.findVlansByIds(ids);
    }

    @Override
    public Set<Vlan> findByMembers(Collection<UUID> members) {
        return vlanLayer.findByMemberDeviceIds(members);
    }

    @Override
    public Optional<Vlan> removeDeviceFromVlan(UUID id) {
        return vlanLayer.removeDeviceFromVlan(id);
    }

    @Override
    public Set<Vlan> findAvailableVlanForDevice(UUID id) {
        return vlanLayer.findAvailableVlanForDevice(id);
    }

    @Override
    public VlanLayer getVlanLayer() {
        return vlanLayer;
    }

    @Override
    public Map<String, Object> findPropertiesByObjectId(UUID id) {
        return vlanLayer.getProperties(id);
    }

    @Override
    public Set<UUID> deleteProperties(Collection<UUID> ids) {
        return vlanLayer.deleteProperties(ids);
    }

    @Override
    public void deleteProperties(UUID id) {
        vlanLayer.deleteProperties(id);
    }

    @Override
    public Map<String, Object> saveProperties(UUID id, Map<String, Object> properties) {
        return vlanLayer.setProperties(id, properties);
    }

    @Override
    public Map<String, Object> updateProperties(UUID id, Map<String, Object> update) {
        return vlanLayer.updateProperties(id, update);
    }

    @Override
    public Optional<Vlan> findMemberByDeviceId(UUID id) {
        return vlanLayer.findByMemberDeviceId(id);
    }

    @Override
    public Map<UUID, Vlan> getMemberToVlanMapping() {
        return vlanLayer.getMemberToVlan();
    }

    @Override
    public PartialTopology getPartialTopology(Set<UUID> members) {
        // Members are expanded first, so a one-device VLAN still yields the links to its
        // neighbours.
        return topo.getPartialTopology( applyNeigbours(members));
    }

    @Override
    public Map<UUID, Set<Vlan>> findConnectionsUsedByVlan() {

        return vlanLayer.getAllVlans().stream()
                .flatMap( v-> {
                    // Members are expanded here and again inside getPartialTopology; a set already
                    // larger than one passes the second step unchanged.
                    return getPartialTopology(applyNeigbours(v.getMembers()))
                            .getEdges().stream()
                            .map(e -> Pair.of(e, v));
                })
                .collect(Collectors.groupingBy(
                        Pair::getKey,
                        Collectors.mapping(Pair::getValue,Collectors.toSet())));
    }

    // a single member is expanded with its neighbouring devices
    private Set<UUID> applyNeigbours( Set<UUID> members){
        // Null, empty and multi-member sets are returned as they are; {A} with neighbours {B, C}
        // becomes {A, B, C}.
        if (members != null && members.size() == 1) {
            UUID single = members.iterator().next();
            Set<UUID> neighbours = topo.neighborDeviceIdSetOf(single);
            return Stream.concat(Stream.of(single), neighbours.stream())
                    .collect(Collectors.toSet());
        } else
            return members;
    }

    @Override
    public void deleteAll() {
        vlanLayer.deleteAll();
    }

    @Override
    public void deleteMembers(Set<UUID> members) {
        vlanLayer.removeMembers(members);
    }
}
