package com.brarilix.planner.model.base.subnet;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * VLAN id and name of a subnet, as used in device configuration.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class VlanSettings {
    private Integer vlanId;
    private String name;
}
