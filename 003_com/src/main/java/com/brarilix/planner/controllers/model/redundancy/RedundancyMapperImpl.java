/*
 * Converts redundancy rings between REST DTOs and model objects, copies rings, and updates one
 * ring from another. Every method except update returns null for null input. The others build a
 * new target and copy fields one at a time. Each UUID set is copied into a new LinkedHashSet, so
 * the result never shares a set with its source and keeps the source's iteration order. The
 * DTO-to-model methods and toSubRingDto(SubRingDto) force the type to MRP or SUB_RING, while
 * toMRPRingDto, toSubRingDto(SubRing) and both clones copy the type from the source. update
 * instead changes an existing ring in place.
 */
package com.brarilix.planner.controllers.model.redundancy;

import com.brarilix.planner.model.base.redundancy.MRPRing;
import com.brarilix.planner.model.base.redundancy.RedundancyLayer;
import com.brarilix.planner.model.base.redundancy.RedundancyType;
import com.brarilix.planner.model.base.redundancy.Ring;
import com.brarilix.planner.model.base.redundancy.SubRing;
import com.brarilix.planner.model.base.topology.Topology;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so callers can have it injected through the RedundancyMapper
 * interface.
 */
@Component
public class RedundancyMapperImpl implements RedundancyMapper {

    /**
     * Builds a new MRP ring from a create request; the id setter is not called, so the id stays at
     * whatever MRPRing holds after construction.
     */
    @Override
    public MRPRing toMRPRing(CreateMRPRingDto createMRPRingDto) {
        if ( createMRPRingDto == null ) {
            return null;
        }

        MRPRing mRPRing = new MRPRing();

        mRPRing.setName( createMRPRingDto.getName() );
        mRPRing.setVlanId( createMRPRingDto.getVlanId() );
        // A null client set skips the setter, leaving the ring's default in place; a non-null set
        // is copied, so later edits to the ring do not reach the DTO.
        Set<UUID> set = createMRPRingDto.getClients();
        if ( set != null ) {
            mRPRing.setClients( new LinkedHashSet<UUID>( set ) );
        }
        mRPRing.setUseFixedBackup( createMRPRingDto.getUseFixedBackup() );
        mRPRing.setReconfigurationInterval( createMRPRingDto.getReconfigurationInterval() );
        mRPRing.setManager( createMRPRingDto.getManager() );
        Set<UUID> set1 = createMRPRingDto.getConnections();
        if ( set1 != null ) {
            mRPRing.setConnections( new LinkedHashSet<UUID>( set1 ) );
        }
        // The type is set here rather than read from the request, so every ring built by this
        // method is MRP.
        mRPRing.setType( RedundancyType.MRP );

        return mRPRing;
    }

    /**
     * Unlike the create mapping, this one carries the DTO's id over, so the result refers to an
     * existing ring.
     */
    @Override
    public MRPRing toMRPRing(MRPRingDto mRPRingDto) {
        if ( mRPRingDto == null ) {
            return null;
        }

        MRPRing mRPRing = new MRPRing();

        mRPRing.setId( mRPRingDto.getId() );
        mRPRing.setName( mRPRingDto.getName() );
        mRPRing.setVlanId( mRPRingDto.getVlanId() );
        Set<UUID> set = mRPRingDto.getClients();
        if ( set != null ) {
            mRPRing.setClients( new LinkedHashSet<UUID>( set ) );
        }
        mRPRing.setUseFixedBackup( mRPRingDto.getUseFixedBackup() );
        mRPRing.setReconfigurationInterval( mRPRingDto.getReconfigurationInterval() );
        mRPRing.setManager( mRPRingDto.getManager() );
        mRPRing.setType( RedundancyType.MRP );

        return mRPRing;
    }

    /**
     * Same pattern as the MRP create mapping, plus the redundant manager and the id of the base
     * ring the sub-ring hangs off.
     */
    @Override
    public SubRing toSubRing(CreateSubRingDto createSubRingDto) {
        if ( createSubRingDto == null ) {
            return null;
        }

        SubRing subRing = new SubRing();

        subRing.setName( createSubRingDto.getName() );
        subRing.setVlanId( createSubRingDto.getVlanId() );
        Set<UUID> set = createSubRingDto.getClients();
        if ( set != null ) {
            subRing.setClients( new LinkedHashSet<UUID>( set ) );
        }
        subRing.setManager( createSubRingDto.getManager() );
        subRing.setRedundantManager( createSubRingDto.getRedundantManager() );
        subRing.setBaseRingId( createSubRingDto.getBaseRingId() );
        Set<UUID> set1 = createSubRingDto.getConnections();
        if ( set1 != null ) {
            subRing.setConnections( new LinkedHashSet<UUID>( set1 ) );
        }
        subRing.setType( RedundancyType.SUB_RING );

        return subRing;
    }

    /**
     * Full sub-ring DTO to model, including id and connections.
     */
    @Override
    public SubRing toSubRing(SubRingDto subRingDto) {
        if ( subRingDto == null ) {
            return null;
        }

        SubRing subRing = new SubRing();

        subRing.setId( subRingDto.getId() );
        subRing.setName( subRingDto.getName() );
        subRing.setVlanId( subRingDto.getVlanId() );
        Set<UUID> set = subRingDto.getClients();
        if ( set != null ) {
            subRing.setClients( new LinkedHashSet<UUID>( set ) );
        }
        subRing.setManager( subRingDto.getManager() );
        subRing.setRedundantManager( subRingDto.getRedundantManager() );
        subRing.setBaseRingId( subRingDto.getBaseRingId() );
        Set<UUID> set1 = subRingDto.getConnections();
        if ( set1 != null ) {
            subRing.setConnections( new LinkedHashSet<UUID>( set1 ) );
        }
        // Forced to SUB_RING whatever the DTO's type field holds.
        subRing.setType( RedundancyType.SUB_RING );

        return subRing;
    }

    /**
     * Makes a copy of a sub-ring DTO, including display name and properties, and resets the type
     * to SUB_RING.
     */
    @Override
    public SubRingDto toSubRingDto(SubRingDto subRingDto) {
        if ( subRingDto == null ) {
            return null;
        }

        SubRingDto subRingDto1 = new SubRingDto();

        Set<UUID> set = subRingDto.getClients();
        if ( set != null ) {
            subRingDto1.setClients( new LinkedHashSet<UUID>( set ) );
        }
        // The map is copied shallowly: the new map is separate, but its values are the same
        // objects as in the source.
        Map<String, Object> map = subRingDto.getProperties();
        if ( map != null ) {
            subRingDto1.setProperties( new LinkedHashMap<String, Object>( map ) );
        }
        subRingDto1.setId( subRingDto.getId() );
        subRingDto1.setDisplayName( subRingDto.getDisplayName() );
        subRingDto1.setName( subRingDto.getName() );
        subRingDto1.setVlanId( subRingDto.getVlanId() );
        subRingDto1.setManager( subRingDto.getManager() );
        subRingDto1.setRedundantManager( subRingDto.getRedundantManager() );
        subRingDto1.setBaseRingId( subRingDto.getBaseRingId() );
        Set<UUID> set1 = subRingDto.getConnections();
        if ( set1 != null ) {
            subRingDto1.setConnections( new LinkedHashSet<UUID>( set1 ) );
        }
        subRingDto1.setType( RedundancyType.SUB_RING );

        return subRingDto1;
    }

    /**
     * The type comes from the ring instead of being forced to MRP, so the DTO reports whatever
     * type the model object holds.
     */
    @Override
    public MRPRingDto toMRPRingDto(MRPRing ring) {
        if ( ring == null ) {
            return null;
        }

        MRPRingDto mRPRingDto = new MRPRingDto();

        Set<UUID> set = ring.getClients();
        if ( set != null ) {
            mRPRingDto.setClients( new LinkedHashSet<UUID>( set ) );
        }
        mRPRingDto.setType( ring.getType() );
        mRPRingDto.setId( ring.getId() );
        mRPRingDto.setName( ring.getName() );
        mRPRingDto.setVlanId( ring.getVlanId() );
        mRPRingDto.setManager( ring.getManager() );
        mRPRingDto.setReconfigurationInterval( ring.getReconfigurationInterval() );
        mRPRingDto.setUseFixedBackup( ring.getUseFixedBackup() );

        return mRPRingDto;
    }

    /**
     * Model sub-ring to DTO, with id, managers, base ring id and a copied connections set.
     */
    @Override
    public SubRingDto toSubRingDto(SubRing ring) {
        if ( ring == null ) {
            return null;
        }

        SubRingDto subRingDto = new SubRingDto();

        Set<UUID> set = ring.getClients();
        if ( set != null ) {
            subRingDto.setClients( new LinkedHashSet<UUID>( set ) );
        }
        subRingDto.setType( ring.getType() );
        subRingDto.setId( ring.getId() );
        subRingDto.setName( ring.getName() );
        subRingDto.setVlanId( ring.getVlanId() );
        subRingDto.setManager( ring.getManager() );
        subRingDto.setRedundantManager( ring.getRedundantManager() );
        subRingDto.setBaseRingId( ring.getBaseRingId() );
        Set<UUID> set1 = ring.getConnections();
        if ( set1 != null ) {
            subRingDto.setConnections( new LinkedHashSet<UUID>( set1 ) );
        }

        return subRingDto;
    }

    /**
     * Copies only the fields common to all rings onto an existing ring; subtype fields such as
     * manager are left as they were. A null source is a no-op, but the target must be non-null
     * once the source is non-null.
     */
    @Override
    public void update(Ring from, Ring to) {
        if ( from == null ) {
            return;
        }

        to.setId( from.getId() );
        to.setName( from.getName() );
        to.setVlanId( from.getVlanId() );
        // If the target already has a set, it is cleared and refilled, so anyone holding that set
        // object sees the change. For example, target clients {a, b} and source {c} leave the same
        // set holding just {c}. A null source set nulls the target's set instead.
        if ( to.getClients() != null ) {
            Set<UUID> set = from.getClients();
            if ( set != null ) {
                to.getClients().clear();
                to.getClients().addAll( set );
            }
            else {
                to.setClients( null );
            }
        }
        else {
            // With no existing target set, a fresh copy is assigned, or nothing happens when the
            // source set is null too.
            Set<UUID> set1 = from.getClients();
            if ( set1 != null ) {
                to.setClients( new LinkedHashSet<UUID>( set1 ) );
            }
        }
        to.setType( from.getType() );
        if ( to.getConnections() != null ) {
            Set<UUID> set2 = from.getConnections();
            if ( set2 != null ) {
                to.getConnections().clear();
                to.getConnections().addAll( set2 );
            }
            else {
                to.setConnections( null );
            }
        }
        else {
            Set<UUID> set3 = from.getConnections();
            if ( set3 != null ) {
                to.setConnections( new LinkedHashSet<UUID>( set3 ) );
            }
        }
        // Members have no setter here: a target with a null members set stays null. Otherwise the
        // set is always cleared, and it is left empty when the source has no members.
        if ( to.getMembers() != null ) {
            to.getMembers().clear();
            Set<UUID> set4 = from.getMembers();
            if ( set4 != null ) {
                to.getMembers().addAll( set4 );
            }
        }
    }

    /**
     * Makes a copy of an MRP ring with its own client and connection sets.
     */
    @Override
    public MRPRing clone(MRPRing ring) {
        if ( ring == null ) {
            return null;
        }

        MRPRing mRPRing = new MRPRing();

        mRPRing.setId( ring.getId() );
        mRPRing.setName( ring.getName() );
        mRPRing.setVlanId( ring.getVlanId() );
        Set<UUID> set = ring.getClients();
        if ( set != null ) {
            mRPRing.setClients( new LinkedHashSet<UUID>( set ) );
        }
        mRPRing.setType( ring.getType() );
        mRPRing.setUseFixedBackup( ring.getUseFixedBackup() );
        mRPRing.setReconfigurationInterval( ring.getReconfigurationInterval() );
        mRPRing.setManager( ring.getManager() );
        Set<UUID> set1 = ring.getConnections();
        if ( set1 != null ) {
            mRPRing.setConnections( new LinkedHashSet<UUID>( set1 ) );
        }
        // Members are added into the set the new MRPRing already holds; if that set is null,
        // members are not copied at all.
        if ( mRPRing.getMembers() != null ) {
            Set<UUID> set2 = ring.getMembers();
            if ( set2 != null ) {
                mRPRing.getMembers().addAll( set2 );
            }
        }

        return mRPRing;
    }

    /**
     * Sub-ring copy; besides members, the managers set is also filled through its getter in the
     * same way.
     */
    @Override
    public SubRing clone(SubRing ring) {
        if ( ring == null ) {
            return null;
        }

        SubRing subRing = new SubRing();

        subRing.setId( ring.getId() );
        subRing.setName( ring.getName() );
        subRing.setVlanId( ring.getVlanId() );
        Set<UUID> set = ring.getClients();
        if ( set != null ) {
            subRing.setClients( new LinkedHashSet<UUID>( set ) );
        }
        subRing.setType( ring.getType() );
        subRing.setManager( ring.getManager() );
        subRing.setRedundantManager( ring.getRedundantManager() );
        subRing.setBaseRingId( ring.getBaseRingId() );
        Set<UUID> set1 = ring.getConnections();
        if ( set1 != null ) {
            subRing.setConnections( new LinkedHashSet<UUID>( set1 ) );
        }
        if ( subRing.getMembers() != null ) {
            Set<UUID> set2 = ring.getMembers();
            if ( set2 != null ) {
                subRing.getMembers().addAll( set2 );
            }
        }
        // As with members, managers are only copied when the new SubRing holds a non-null managers
        // set.
        if ( subRing.getManagers() != null ) {
            Set<UUID> set3 = ring.getManagers();
            if ( set3 != null ) {
                subRing.getManagers().addAll( set3 );
            }
        }

        return subRing;
    }

    /**
     * Only the id is mapped; no other layer content reaches the DTO.
     */
    @Override
    public RedundancyLayerDto toRedundancyLayerBaseDto(RedundancyLayer layer) {
        if ( layer == null ) {
            return null;
        }

        RedundancyLayerDto redundancyLayerDto = new RedundancyLayerDto();

        redundancyLayerDto.setId( layer.getId() );

        return redundancyLayerDto;
    }

    /**
     * Creates a layer holding only the DTO's id, built with no topology.
     */
    @Override
    public RedundancyLayer toRedundancyLayerBase(RedundancyLayerDto redundancyLayerDto) {
        if ( redundancyLayerDto == null ) {
            return null;
        }

        Topology topology = null;

        RedundancyLayer redundancyLayer = new RedundancyLayer( topology );

        redundancyLayer.setId( redundancyLayerDto.getId() );

        return redundancyLayer;
    }
}
