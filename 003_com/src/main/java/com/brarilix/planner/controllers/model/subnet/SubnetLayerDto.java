/*
 * A layer id with its subnets. The set keeps one SubnetDto per id, because their equality rests on
 * id alone.
 */
package com.brarilix.planner.controllers.model.subnet;

import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubnetLayerDto {
    private UUID id;
    private Set<SubnetDto> subnets;
}
