/*
 * Links a subnet and a device by UUID under a name and VLAN id.
 */
package com.brarilix.planner.model.base.subnet;

import java.util.UUID;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class VlanMember {
    UUID subnetId;
    UUID deviceId;
    String name;
    Integer vlanId;
}
