/*
 * Device kinds, each with a display name that differs from `name()` only in letter case.
 */
package com.brarilix.planner.controllers.model.topology;

public enum DeviceType {
    SWITCH("Switch"),
    ENDPOINT("Endpoint"),
    ROUTER("Router"),
    FIREWALL("Firewall");

    private String displayName;

    DeviceType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
