/*
 * Turns ring requests into DTO results through RedundancyService. Each ring keeps its property map
 * in a separate store under the ring's id. So every read joins the ring returned by the service
 * with findPropertiesByObjectId for that id, and every create or update writes the ring first and
 * its properties second. RedundancyMapper handles conversion in both directions and does no
 * storage itself.
 */
package com.brarilix.planner.services.impl;

import com.brarilix.planner.controllers.model.redundancy.CreateMRPRingDto;
import com.brarilix.planner.controllers.model.redundancy.CreateRingDto;
import com.brarilix.planner.controllers.model.redundancy.CreateSubRingDto;
import com.brarilix.planner.controllers.model.redundancy.RedundancyMapper;
import com.brarilix.planner.controllers.model.redundancy.RingDto;
import com.brarilix.planner.controllers.model.redundancy.SubRingDto;
import com.brarilix.planner.model.base.redundancy.RedundancyType;
import com.brarilix.planner.model.base.redundancy.Ring;
import com.brarilix.planner.model.base.redundancy.SubRing;
import com.brarilix.planner.services.RedundancyMgmtService;
import com.brarilix.planner.services.RedundancyService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RedundancyMgmtServiceImpl implements RedundancyMgmtService {

    @Autowired
    private RedundancyService redundancyService;
    @Autowired
    private RedundancyMapper redundancyMapper;

    @Override
    public RingDto create(CreateRingDto createRing) {
        // Only two request kinds are handled. An MRP request becomes an MRP ring, and every other
        // request is cast to CreateSubRingDto. The properties are saved only after creation,
        // because they are keyed by the id the service assigns to the created ring.
        if (createRing instanceof CreateMRPRingDto createMRPRingDto) {
            Ring created = redundancyService.create(redundancyMapper.toMRPRing(createMRPRingDto));
            return redundancyMapper.toRingDto(created, redundancyService.saveProperties(created.getId(), createMRPRingDto.getProperties()));
        }
        SubRing subring = redundancyMapper.toSubRing((CreateSubRingDto) createRing);
        Ring created = redundancyService.create(subring);
        return redundancyMapper.toRingDto(created, redundancyService.saveProperties(created.getId(), createRing.getProperties()));
    }

    @Override
    public RingDto findRingById(UUID id) {
        // An unknown id yields whatever the mapper makes of a null ring, since
        // RedundancyServiceImpl returns null rather than throwing.
        return redundancyMapper.toRingDto(redundancyService.findRingById(id), redundancyService.findPropertiesByObjectId(id));
    }

    @Override
    public Collection<RingDto> findAllRings() {
        return redundancyService.findAllRings().stream()
                .map(v -> redundancyMapper.toRingDto(v, redundancyService.findPropertiesByObjectId(v.getId()))).toList();
    }

    @Override
    public void deleteById(UUID id) {
        redundancyService.deleteById(id);
    }

    @Override
    public RingDto update(RingDto ring) {
        // The ring and its properties are updated separately under the same id. The returned DTO
        // joins the service's updated ring with the property map that updateProperties returns.
        return redundancyMapper.toRingDto(redundancyService.update(redundancyMapper.toRing(ring)), redundancyService.updateProperties(ring.getId(), ring.getProperties()));
    }

    @Override
    public Optional<Collection<RingDto>> findRedundancyByMemberId(UUID memberId) {
        // An empty Optional from the service passes through unchanged. A present collection is
        // mapped ring by ring, each with its own property lookup.
        return redundancyService.findRedundancyByMemberId(memberId).map(rings ->
                rings.stream().map(ring -> redundancyMapper.toRingDto(ring, redundancyService.findPropertiesByObjectId(ring.getId()))).toList());
    }

    @Override
    public Collection<UUID> findPossibleManagers(SubRingDto subRingDto) {
        return this.redundancyService.findPossibleManagers(redundancyMapper.toSubRing(subRingDto));
    }

    /**
     * Builds a flat list grouped under MRP rings. Rings of any other type are skipped at the top
     * level. Each MRP ring is added first, directly followed by its subrings, so list order is
     * base, its subs, next base, and so on.
     */
    @Override
    public Collection<RingDto> findAllRingsWithGrouping() {
        Collection<RingDto> rings = new ArrayList<>();
        redundancyService.findAllRings().stream().filter(r -> RedundancyType.MRP.equals(r.getType())).forEach(v -> {
            rings.add(redundancyMapper.toRingDto(v, redundancyService.findPropertiesByObjectId(v.getId())));
            redundancyService.getSubrings(v.getId()).forEach(sr -> {
                RingDto subRing = redundancyMapper.toRingDto(sr, redundancyService.findPropertiesByObjectId(sr.getId()));
                // The Java literal holds a single backslash. A base named "R1" with a subring "S1"
                // therefore displays as "R1\S1". The subring's own name stays unchanged on the
                // ring itself.
                subRing.setDisplayName(v.getName() + "\\" + sr.getName());
                rings.add(subRing);
            });
        });
        return rings;
    }

    @Override
    public Collection<RingDto> getSubrings(UUID baseRingId) {
        return redundancyService.getSubrings(baseRingId).stream()
                .map(sr -> redundancyMapper.toRingDto(sr, redundancyService.findPropertiesByObjectId(sr.getId()))).toList();
    }
}
