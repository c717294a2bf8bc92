/*
 * Creation payload for an MRP ring. It adds an optional manager ID, a required reconfiguration
 * interval string and a fixed-backup flag to the inherited ring fields.
 */
package com.brarilix.planner.controllers.model.redundancy;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper=true)
@Data
public class CreateMRPRingDto extends CreateRingDto {

    private UUID manager;
    @NotNull(message = "redundancy.reconfiguration.empty")
    private String reconfigurationInterval;
    private Boolean useFixedBackup;

}
