/*
 * Tags each redundancy kind with the device type it applies to; both kinds map to SWITCH.
 */
package com.brarilix.planner.model.base.redundancy;

import com.brarilix.planner.controllers.model.topology.DeviceType;

public enum RedundancyType {
    MRP(DeviceType.SWITCH),
    SUB_RING(DeviceType.SWITCH);

    DeviceType deviceType;

    RedundancyType(DeviceType type) {
        deviceType = type;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
