/*
 * Base of ring-creation requests; visible=true also hands the "type" value to the chosen subclass
 * as a property.
 */
package com.brarilix.planner.controllers.model.redundancy;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A ring to create. The "type" property selects the subclass.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    // With Jackson's default settings, a type other than MRP or SUB_RING fails deserialization,
    // since no default subtype is declared.
    @JsonSubTypes.Type(value = CreateMRPRingDto.class, name = "MRP"),
    @JsonSubTypes.Type(value = CreateSubRingDto.class, name = "SUB_RING")
})
public abstract class CreateRingDto extends BaseRedundancyDto {

    private String name;
    private Integer vlanId;
    // Ids of the connections forming the ring; as a Set, repeats count once.
    private Set<UUID> connections;

}
