/*
 * Lists the product names and versions that addMissingActivations compares against each
 * entitlement's product keys. A key is activated only when both its name and its version equal one
 * entry, which is how the two "Brarilix Planner - Free" versions stay distinct.
 */
package com.brarilix.suite.license;

public enum BrarilixProduct {
    BRARILIX_EXPLORER_FREE("Brarilix Explorer - Free", "1"),
    BRARILIX_EXPLORER_PROFESSIONAL("Brarilix Explorer - Professional", "1"),
    BRARILIX_PLANNER_FREE("Brarilix Planner - Free", "1"),
    BRARILIX_PLANNER_FREE_2("Brarilix Planner - Free", "2"),
    BRARILIX_PLANNER_ESSENTIALS("Brarilix Planner - Essentials", "1"),
    BRARILIX_PLANNER_PROFESSIONAL("Brarilix Planner - Professional", "1");

    private final String name;
    private final String version;

    BrarilixProduct(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

}
