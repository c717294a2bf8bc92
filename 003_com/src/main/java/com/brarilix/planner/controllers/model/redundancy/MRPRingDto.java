/*
 * Full MRP ring representation. Unlike the creation payload, the manager ID is required here
 * alongside the reconfiguration interval.
 */
package com.brarilix.planner.controllers.model.redundancy;

import com.brarilix.planner.model.base.redundancy.RedundancyType;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper=true)
@Data
public class MRPRingDto extends RingDto {

    @NotNull(message = "redundancy.manager.mandatory")
    private UUID manager;
    @NotNull(message = "redundancy.reconfiguration.empty")
    private String reconfigurationInterval;
    private Boolean useFixedBackup;

    /**
     * Presets the inherited type to MRP, so an instance built without a type in its input still
     * passes the type's not-null check.
     */
    public MRPRingDto() {
        type = RedundancyType.MRP;
    }

}
