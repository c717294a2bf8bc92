/*
 * Subnet layer in the older format. Its set compares SubnetV1Dto elements by all fields, through
 * @Data.
 */
package com.brarilix.planner.controllers.model.subnet.ip;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SubnetLayerV1Dto {
    private UUID id;
    private Set<SubnetV1Dto> subnets;
}
