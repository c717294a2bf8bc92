/*
 * MapStruct generates this mapper as a Spring bean that converts redundancy rings and layers
 * between DTOs and domain objects. Generated methods handle the concrete MRP and sub-ring classes,
 * while default methods dispatch on the runtime subclass and assemble whole layers. Domain rings
 * do not carry properties. When a layer is converted, each RingDto's properties move to or from
 * the layer's per-ring property map, keyed by ring ID.
 */
package com.brarilix.planner.controllers.model.redundancy;

import com.google.common.base.Functions;
import com.brarilix.planner.model.base.BaseId;
import com.brarilix.planner.model.base.redundancy.MRPRing;
import com.brarilix.planner.model.base.redundancy.RedundancyLayer;
import com.brarilix.planner.model.base.redundancy.Ring;
import com.brarilix.planner.model.base.redundancy.SubRing;
import com.brarilix.planner.model.base.topology.Topology;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

@Mapper(componentModel = "spring")
public interface RedundancyMapper {

    /**
     * The type is forced to a constant rather than copied, so the domain ring's kind follows the
     * method chosen, not the DTO's type field.
     */
    @Mapping(target = "type", constant = "MRP")
    MRPRing toMRPRing(CreateMRPRingDto dto);

    @Mapping(target = "type", constant = "MRP")
    MRPRing toMRPRing(MRPRingDto dto);

    @Mapping(target = "type", constant = "SUB_RING")
    SubRing toSubRing(CreateSubRingDto dto);

    @Mapping(target = "type", constant = "SUB_RING")
    SubRing toSubRing(SubRingDto dto);

    @Mapping(target = "type", constant = "SUB_RING")
    SubRingDto toSubRingDto(SubRingDto dto);

    /**
     * Properties are left unset here. The two-argument toRingDto fills them from the owning layer.
     */
    @Mapping(target = "properties", ignore = true)
    MRPRingDto toMRPRingDto(MRPRing ring);

    @Mapping(target = "properties", ignore = true)
    SubRingDto toSubRingDto(SubRing ring);

    /**
     * Any ring that is not an MRPRing is cast to SubRing, so a different Ring subclass would throw
     * ClassCastException.
     */
    default RingDto toRingDto(Ring ring) {
        RingDto ringDto;
        if (ring instanceof MRPRing mrpRing) {
            ringDto = this.toMRPRingDto(mrpRing);
        } else {
            ringDto = this.toSubRingDto((SubRing) ring);
        }

        return ringDto;
    }

    /**
     * Uses the same dispatch as the one-argument form, then attaches the given properties. The
     * null check covers a null ring, which MapStruct-generated methods map to null.
     */
    default RingDto toRingDto(Ring ring, Map<String,Object> properties) {
        RingDto ringDto;
        if (ring instanceof MRPRing mrpRing) {
            ringDto = this.toMRPRingDto(mrpRing);
        } else {
            ringDto = this.toSubRingDto((SubRing) ring);
        }

        if (ringDto != null) {
            ringDto.setProperties(properties);
        }
        return ringDto;
    }

    /**
     * Inverse of toRingDto: any DTO that is not an MRPRingDto is cast to SubRingDto.
     */
    default Ring toRing(RingDto dto) {
        if (dto instanceof MRPRingDto mrpRingDto) {
            return toMRPRing(mrpRingDto);
        } else {
            return toSubRing((SubRingDto) dto);
        }
    }

    /**
     * Copies the source's fields onto an existing ring in place instead of creating one.
     */
    void update(Ring source, @MappingTarget Ring target);
    MRPRing clone(MRPRing ring);
    SubRing clone(SubRing ring);
    /**
     * Dispatches to the typed clone methods, which return a new instance of the same concrete
     * class.
     */
    default Ring clone(Ring ring) {
        if (ring instanceof MRPRing mrpRing) {
            return this.clone(mrpRing);
        } else {
            return this.clone((SubRing) ring);
        }
    }

    /**
     * Rings are skipped because each needs its properties from the layer. toRedundancyLayerDto
     * adds them afterwards.
     */
    @Mapping(target = "rings", ignore = true)
    RedundancyLayerDto toRedundancyLayerBaseDto(RedundancyLayer layer);

    /**
     * Only the layer's own scalar fields are copied. toRedundancyLayer sets the topology, the
     * rings and the per-ring properties itself.
     */
    @Mappings({
            @Mapping(target = "properties", ignore = true),
            @Mapping(target = "memberToRedundancy", ignore = true),
            @Mapping(target = "mapper", ignore = true),
            @Mapping(target = "topology", ignore = true),
            @Mapping(target = "rings", ignore = true)
    })
    RedundancyLayer toRedundancyLayerBase(RedundancyLayerDto dto);

    @Named("toRedundancyLayerDto")
    default RedundancyLayerDto toRedundancyLayerDto(RedundancyLayer layer) {

        if (layer == null)
            return null;

        RedundancyLayerDto dto = toRedundancyLayerBaseDto(layer);
        // Each ring is converted with its own entry from the layer's property map, looked up by
        // ring ID. For example, two rings yield two RingDto objects, each carrying the map stored
        // under its ID.
        dto.setRings(layer.getRings().values().stream()
                .map(v -> this.toRingDto(v, layer.getProperties(v.getId())))
                .collect(Collectors.toSet())
        );
        return dto;
    }

    /**
     * The topology comes from the caller because the DTO does not carry one.
     */
    default RedundancyLayer toRedundancyLayer(RedundancyLayerDto redundancyLayerDto, Topology topology) {
        if (redundancyLayerDto == null)
            return null;

        RedundancyLayer redundancyLayer = toRedundancyLayerBase(redundancyLayerDto);
        redundancyLayer.setTopology(topology);
        // A null ring set yields an empty map. The peek records each DTO's properties in the layer
        // under its ID before conversion drops them. Collectors.toMap throws IllegalStateException
        // if two rings share an ID.
        Map<UUID, Ring> rings = Optional.ofNullable(redundancyLayerDto.getRings()).stream()
                .flatMap(Collection::stream)
                .peek(v -> redundancyLayer.setProperties(v.getId(), v.getProperties()))
                .map(this::toRing)
                .collect(Collectors.toMap(BaseId::getId, Functions.identity()));
        redundancyLayer.setRings(rings);

        return redundancyLayer;
    }
}
