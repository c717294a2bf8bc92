/*
 * Network layers with fixed UUIDs, each listing the layers it is built on: TSN rests on TOPOLOGY,
 * and TOPOLOGY rests on none.
 */
package com.brarilix.planner.model.base;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public enum NetworkType {
    TOPOLOGY(UUID.fromString("806837e6-c386-44bd-bf37-7a6b0ce9bf36"), Collections.unmodifiableSet(Collections.emptySet())),
    TSN(UUID.fromString("5c37cd95-f7a4-4196-bb9d-04b6a2d2e16f"), Collections.unmodifiableSet(Sets.newHashSet(TOPOLOGY)));

    private UUID uuid;
    private Set<NetworkType> supporting;

    NetworkType() {
    }

    NetworkType(UUID uuid, Set<NetworkType> supporting) {
        this.supporting = supporting;
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public Set<NetworkType> getSupporting() {
        return this.supporting;
    }

    /**
     * Inverts the supporting relation by scanning every constant, so TOPOLOGY gives {TSN} and TSN
     * gives an empty set.
     */
    public Set<NetworkType> getDependant() {
        return EnumSet.allOf(NetworkType.class).stream().filter(p -> p.getSupporting().contains(this)).collect(Collectors.toSet());
    }

    /**
     * Holds both constants in an unmodifiable set.
     */
    public static final Set<NetworkType> DEFAULT_NETWORK_TYPES = Collections.unmodifiableSet(Set.of(TOPOLOGY,TSN));
}
