/*
 * A VLAN: name, numeric VLAN id, a VlanType, and member ids kept as a set, so each id appears
 * once.
 */
package com.brarilix.planner.controllers.model.vlan;

import com.brarilix.planner.model.base.vlan.VlanType;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VlanDto {
    private UUID id;
    private String name;
    private Integer vlanId;
    private VlanType type;
    private Set<UUID> members;
    private Map<String, Object> properties;
}
