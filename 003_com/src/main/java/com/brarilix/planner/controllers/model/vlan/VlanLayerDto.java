package com.brarilix.planner.controllers.model.vlan;

import java.util.Collection;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The VLAN layer of a version 1 or 2 project file.
 */
@Data
@NoArgsConstructor
public class VlanLayerDto {
    private UUID id;
    private Collection<VlanDto> vlans;
}
