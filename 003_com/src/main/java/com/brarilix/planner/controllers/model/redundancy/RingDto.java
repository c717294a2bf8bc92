package com.brarilix.planner.controllers.model.redundancy;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A stored ring. The "type" property selects the subclass and is written as the type id.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = MRPRingDto.class, name = "MRP"),
    @JsonSubTypes.Type(value = SubRingDto.class, name = "SUB_RING")
})
public abstract class RingDto extends BaseRedundancyDto {

    private UUID id;
    private String name;
    private Integer vlanId;
    private String displayName;

}
