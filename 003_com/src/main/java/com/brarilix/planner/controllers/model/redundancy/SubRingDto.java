/*
 * Request and response body for a sub-ring in the REST API, extending RingDto with a manager, a
 * redundant manager and the base ring id. Bean Validation requires all three and reports the given
 * message keys; connections are optional. Lombok supplies the accessors, and equals/hashCode
 * include the superclass fields.
 */
package com.brarilix.planner.controllers.model.redundancy;

import com.brarilix.planner.model.base.redundancy.RedundancyType;

import jakarta.validation.constraints.NotNull;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Represents the REST API DTO of an SubRing.
 *
 * @see com.brarilix.planner.model.base.redundancy.SubRing
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SubRingDto extends RingDto {

    @NotNull(message = "redundancy.manager.mandatory")
    private UUID manager;

    @NotNull(message = "redundancy.redundantManager.mandatory")
    private UUID redundantManager;

    @NotNull(message = "redundancy.baseRingId.mandatory")
    private UUID baseRingId;

    private Set<UUID> connections;

    /**
     * Presets the inherited type field, so a newly built DTO already reads as SUB_RING before any
     * mapping sets it.
     */
    public SubRingDto() {
        super();
        this.type = RedundancyType.SUB_RING;
    }

}
