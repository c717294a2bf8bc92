/*
 * Wraps one nullable VLAN id, built by builder or either constructor.
 */
package com.brarilix.planner.model.base.subnet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VlanData {
    private Integer vlanId;
}
