/*
 * Ties a device UUID, a Subnet and a topology Connection to a VLAN id; the no-args constructor
 * leaves all four null.
 */
package com.brarilix.planner.model.base.subnet;

import com.brarilix.planner.model.base.topology.Connection;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VlanPortMember {
    private UUID deviceId;
    private Subnet subnet;
    private Connection connection;
    private Integer vlanId;
}
