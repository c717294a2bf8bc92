/*
 * Shared fields for redundancy payloads: the set of client IDs, the redundancy kind and a
 * free-form property map.
 */
package com.brarilix.planner.controllers.model.redundancy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.brarilix.planner.controllers.EnumNamePattern;
import com.brarilix.planner.model.base.redundancy.RedundancyType;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Data;

@Data
public class BaseRedundancyDto {

    private Set<UUID> clients;
    /**
     * Jackson accepts type from incoming JSON but leaves it out of output. Validation rejects null
     * and any name other than MRP or SUB_RING.
     */
    @EnumNamePattern(regexp = "MRP|SUB_RING")
    @NotNull(message = "redundancy.type.empty")
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    protected RedundancyType type;
    private Map<String, Object> properties;

}
