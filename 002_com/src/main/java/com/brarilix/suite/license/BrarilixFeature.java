/*
 * Describes each licensed feature as a license key name, a version, and the backend modules that
 * the feature unlocks. Lombok generates getLicenseKey and getVersion, and getModules exposes the
 * module list. Some entries reuse a key name with a different version, so anything that looks a
 * feature up has to compare both the key and the version. Two constructors exist because
 * PLANNER_ESSENTIALS and PLANNER_PROFESSIONAL pass an extra int (-1) before their modules.
 */
package com.brarilix.suite.license;

import com.brarilix.suite.BrarilixBackendModule;

import lombok.Getter;

public enum BrarilixFeature {
    EXPLORER_FREE("Explorer-Free", "1", BrarilixBackendModule.DISCOVERY),
    EXPLORER_NO_LICENSE("Explorer-No-License", "1", BrarilixBackendModule.DISCOVERY),
    EXPLORER_PROFESSIONAL("Explorer-Professional", "1", BrarilixBackendModule.DISCOVERY, BrarilixBackendModule.CONFIGURATION, BrarilixBackendModule.TOPOLOGY_DISCOVERY),
    PLANNER_ESSENTIALS("Planner-Essentials", "1", -1, BrarilixBackendModule.PROJECT, BrarilixBackendModule.TOPOLOGY, BrarilixBackendModule.SUBNET, BrarilixBackendModule.VLAN, BrarilixBackendModule.REDUNDANCY, BrarilixBackendModule.TEMPLATE, BrarilixBackendModule.EXPORT_CONFIGURATION, BrarilixBackendModule.DEVICE_CATALOG),
    PLANNER_FREE("Planner-Free", "1", BrarilixBackendModule.PROJECT, BrarilixBackendModule.TOPOLOGY, BrarilixBackendModule.EXPORT_CONFIGURATION, BrarilixBackendModule.DEVICE_CATALOG),
    /**
     * Shares the key "Planner-Free" with PLANNER_FREE and is told apart only by version "2". It
     * also lacks EXPORT_CONFIGURATION.
     */
    PLANNER_FREE_2("Planner-Free", "2", BrarilixBackendModule.PROJECT, BrarilixBackendModule.TOPOLOGY, BrarilixBackendModule.DEVICE_CATALOG),
    PLANNER_PROFESSIONAL("Planner-Professional", "1", -1, BrarilixBackendModule.PROJECT, BrarilixBackendModule.TOPOLOGY, BrarilixBackendModule.SUBNET, BrarilixBackendModule.VLAN, BrarilixBackendModule.REDUNDANCY, BrarilixBackendModule.TEMPLATE, BrarilixBackendModule.EXPORT_CONFIGURATION, BrarilixBackendModule.DEVICE_CATALOG);

    /**
     * The varargs array becomes the module list as is, so an entry that passes no modules gets an
     * empty array, not null.
     */
    BrarilixFeature(String licenseKey, String version, BrarilixBackendModule... brarilixBackendModules){
        this.licenseKey = licenseKey;
        this.version = version;
        this.brarilixBackendModules =  brarilixBackendModules;
    }

    BrarilixFeature(String licenseKey, String version, int nodes, BrarilixBackendModule... brarilixBackendModules){
        this.licenseKey = licenseKey;
        this.version = version;
        this.brarilixBackendModules = brarilixBackendModules;
    }

    @Getter
    final String licenseKey;
    @Getter
    final String version;

    private final BrarilixBackendModule[] brarilixBackendModules;

    /**
     * Returns the enum's own array, not a copy, so a caller that writes into it changes the
     * modules of that constant for every user.
     */
    public BrarilixBackendModule[] getModules(){
        return brarilixBackendModules;
    }
}
