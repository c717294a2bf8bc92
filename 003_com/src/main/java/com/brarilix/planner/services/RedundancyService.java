package com.brarilix.planner.services;

import com.brarilix.planner.model.base.redundancy.RedundancyLayer;
import com.brarilix.planner.model.base.redundancy.Ring;
import com.brarilix.planner.model.base.redundancy.SubRing;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface RedundancyService {
    Ring create(Ring ring);

    Ring findRingById(UUID ringId);

    Collection<Ring> findAllRings();

    void deleteById(UUID ringId);

    Ring update(Ring ring);

    RedundancyLayer getRedundancyLayer();

    void setDefaultRedundancyLayer(RedundancyLayer layer);

    void reset();

    Map<String, Object> findPropertiesByObjectId(UUID objectId);

    /**
     * The bulk delete returns a set of ids; the single-id overload below returns nothing.
     */
    Set<UUID> deleteProperties(Collection<UUID> objectIds);

    void deleteProperties(UUID objectId);

    Map<String, Object> saveProperties(UUID objectId, Map<String, Object> propertiesData);

    Map<String, Object> updateProperties(UUID objectId, Map<String, Object> propertiesData);

    /**
     * An Optional around a collection of rings, so no result and an empty collection are separate
     * outcomes.
     */
    Optional<Collection<Ring>> findRedundancyByMemberId(UUID deviceId);

    /**
     * Deletes the provided members from rings within the Redundancy layer.
     *
     * @param memberIds ids of the members to be removed
     * @return Set of rings that have been affected
     */
    Set<UUID> deleteMembers(Collection<UUID> memberIds);

    /**
     * Takes the parent ring's id and returns full Ring objects for its subrings.
     */
    Collection<Ring> getSubrings(UUID parentRingId);

    /**
     * Looks up all possible managers of the given subring.
     *
     * @param subring subring for which all possible managers are searched
     *
     * @return collection of possible managers
     */
    Collection<UUID> findPossibleManagers(SubRing subring);
}
