/*
 * Exposes ring, subring, membership and property operations backed by a single RedundancyLayer
 * held in a field. The layer is built once after injection from the default topology, and
 * setDefaultRedundancyLayer or reset can later replace it. Every operation delegates to whichever
 * layer is current at call time, so a swap affects all later calls.
 */
package com.brarilix.planner.services.impl;

import com.brarilix.planner.controllers.model.redundancy.RedundancyMapper;
import com.brarilix.planner.model.base.redundancy.RedundancyLayer;
import com.brarilix.planner.model.base.redundancy.Ring;
import com.brarilix.planner.model.base.redundancy.SubRing;
import com.brarilix.planner.services.RedundancyService;
import com.brarilix.planner.services.TopologyService;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RedundancyServiceImpl implements RedundancyService {

    /**
     * Not injected. Assigned in init, setDefaultRedundancyLayer and reset. Any of these replaces
     * the whole ring and property state seen by callers.
     */
    private RedundancyLayer redundancyLayer;
    @Autowired
    private TopologyService topologyService;
    @Autowired
    private RedundancyMapper redundancyMapper;

    /**
     * Runs after field injection, which is why topologyService is usable here. With no default
     * topology, the layer is created with a null topology.
     */
    @PostConstruct
    void init() {
        this.redundancyLayer = new RedundancyLayer(this.topologyService.getDefaultTopology().orElse(null));
    }

    @Override
    public Ring create(Ring create) {
        return redundancyLayer.create(create);
    }

    @Override
    public Ring findRingById(UUID id) {
        // A missing ring is turned into null here instead of an exception or an empty Optional.
        return redundancyLayer.findRingById(id).orElse(null);
    }

    @Override
    public Collection<Ring> findAllRings() {
        return redundancyLayer.getAllRings();
    }

    @Override
    public void deleteById(UUID id) {
        // The ring is removed first, then its properties, which the layer keeps in a separate
        // store under the same id.
        redundancyLayer.delete(id);
        redundancyLayer.deleteProperties(id);
    }

    @Override
    public Ring update(Ring update) {
        // Throws NoSuchElementException when no ring has the incoming id, so nothing is updated in
        // that case. The mapper receives both the incoming and the stored ring before the incoming
        // object is handed to the layer.
        Ring existing = this.redundancyLayer.findRingById(update.getId()).orElseThrow();
        this.redundancyMapper.update(update, existing);
        return redundancyLayer.update(update);
    }

    @Override
    public RedundancyLayer getRedundancyLayer() {
        return redundancyLayer;
    }

    /**
     * Unlike init and reset, the supplied layer is also initialised by calling its init.
     */
    @Override
    public void setDefaultRedundancyLayer(RedundancyLayer redundancyLayer) {
        this.redundancyLayer = redundancyLayer;
        this.redundancyLayer.init();
    }

    @Override
    public void reset() {
        // Discards all current rings and properties in favour of an empty layer with no topology.
        // init is not called on it.
        this.redundancyLayer = new RedundancyLayer(null);
    }

    @Override
    public Map<String, Object> findPropertiesByObjectId(UUID id) {
        return redundancyLayer.getProperties(id);
    }

    @Override
    public Set<UUID> deleteProperties(Collection<UUID> ids) {
        return redundancyLayer.deleteProperties(ids);
    }

    @Override
    public void deleteProperties(UUID id) {
        redundancyLayer.deleteProperties(id);
    }

    @Override
    public Map<String, Object> saveProperties(UUID id, Map<String, Object> properties) {
        return redundancyLayer.setProperties(id, properties);
    }

    @Override
    public Map<String, Object> updateProperties(UUID id, Map<String, Object> update) {
        return redundancyLayer.updateProperties(id, update);
    }

    @Override
    public Optional<Collection<Ring>> findRedundancyByMemberId(UUID memberId) {
        return redundancyLayer.findRedundancyByMemberId(memberId);
    }

    @Override
    public Set<UUID> deleteMembers(Collection<UUID> ids) {
        return redundancyLayer.deleteMembers(ids);
    }

    @Override
    public Collection<Ring> getSubrings(UUID baseRingId) {
        // Each element from the layer is cast to Ring so the result fits the Collection<Ring>
        // signature.
        return redundancyLayer.getAllSubRings(baseRingId).stream().map(Ring.class::cast).toList();
    }

    @Override
    public Collection<UUID> findPossibleManagers(SubRing subRing) {
        return this.redundancyLayer.findPossibleManagers(subRing);
    }
}
