/*
 * Creation payload for a sub-ring: its manager, its redundant manager and the ID of the base ring.
 */
package com.brarilix.planner.controllers.model.redundancy;

import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper=true)
@Data
public class CreateSubRingDto extends CreateRingDto {

    private UUID redundantManager;
    private UUID manager;
    private UUID baseRingId;

}
