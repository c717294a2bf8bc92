/*
 * Declares CRUD on redundancy rings as RingDto values keyed by UUID, with creation taking a
 * separate CreateRingDto, plus lookups by member device and by parent ring.
 */
package com.brarilix.planner.services;

import com.brarilix.planner.controllers.model.redundancy.CreateRingDto;
import com.brarilix.planner.controllers.model.redundancy.RingDto;
import com.brarilix.planner.controllers.model.redundancy.SubRingDto;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface RedundancyMgmtService {
    RingDto create(CreateRingDto ringDto);

    RingDto findRingById(UUID ringId);

    Collection<RingDto> findAllRings();

    Collection<RingDto> findAllRingsWithGrouping();

    void deleteById(UUID ringId);

    RingDto update(RingDto ringDto);

    /**
     * Result is a collection wrapped in Optional, so callers must handle an empty Optional as well
     * as an empty collection.
     */
    Optional<Collection<RingDto>> findRedundancyByMemberId(UUID deviceId);

    /**
     * Takes a SubRingDto and returns candidate manager ids.
     */
    Collection<UUID> findPossibleManagers(SubRingDto subRing);

    Collection<RingDto> getSubrings(UUID parentRingId);
}
