/*
 * Ties each vlan type to the one device type its members must have. getByDeviceType maps back and
 * returns empty for a device type that neither constant lists.
 */
package com.brarilix.planner.model.base.vlan;

import com.brarilix.planner.controllers.model.topology.DeviceType;

import java.util.Optional;
import java.util.stream.Stream;

public enum VlanType {
    APPLICATION(DeviceType.ENDPOINT),
    MANAGEMENT(DeviceType.SWITCH);

    DeviceType deviceType;

    VlanType(DeviceType type) {
        this.deviceType = type;
    }

    public static Optional<VlanType> getByDeviceType(DeviceType deviceType) {
        return Stream.of(VlanType.values())
                     .filter(t -> t.deviceType == deviceType)
                     .findFirst();
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
