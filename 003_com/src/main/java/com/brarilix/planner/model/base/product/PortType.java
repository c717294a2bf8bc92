/*
 * Connector types, each with a code and the set of media it supports; two types are compatible
 * when their medium sets overlap, and a null argument always counts as compatible.
 */
package com.brarilix.planner.model.base.product;

import com.google.common.collect.Sets;

import java.util.Set;

import lombok.Getter;

@Getter
public enum PortType {
    RJ45("T", Set.of(PortMedium.COPPER)),
    SC("SC", Set.of(PortMedium.FIBER)),
    ST("ST", Set.of(PortMedium.FIBER)),
    LC("LC", Set.of(PortMedium.FIBER)),
    SFP("F", Set.of(PortMedium.FIBER, PortMedium.COPPER));

    private final String name;
    private final Set<PortMedium> supportMedium;

    PortType(String name, Set<PortMedium> supportMedium) {
        this.name = name;
        this.supportMedium = supportMedium;
    }

    /**
     * e.g. SFP and RJ45 share COPPER so this returns true, while RJ45 and LC share nothing and it
     * returns false.
     */
    public boolean isCompatible(PortType other) {
        if (other == null || this == other) {
            return true;
        }
        return !Sets.intersection(this.getSupportMedium(), other.getSupportMedium()).isEmpty();
    }

    public boolean isCompatible(PortMedium medium) {
        return medium == null || supportMedium.contains(medium);
    }
}
