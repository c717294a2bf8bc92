/*
 * Ring holding MRP settings that adds a single manager to the base membership and keeps its own
 * set of connection ids.
 */
package com.brarilix.planner.model.base.redundancy;

import static com.google.common.collect.Sets.newHashSet;

import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@EqualsAndHashCode(callSuper = true)
public class MRPRing extends Ring {

    String reconfigurationInterval;
    Boolean useFixedBackup = false;
    UUID manager;
    Set<UUID> connections = newHashSet();

    /**
     * Builds a new set on each call, so changing it leaves the ring untouched; connections are not
     * counted as members.
     */
    @Override
    public Set<UUID> getMembers() {
        Set<UUID> members = newHashSet();
        members.addAll(super.getMembers());
        if (this.getManager() != null) members.add(manager);
        return members;
    }

    /**
     * Takes the place of the setter Lombok would generate so that null is stored as false.
     */
    public void setUseFixedBackup(Boolean useFixedBackup) {
        this.useFixedBackup = (useFixedBackup != null && useFixedBackup);
    }
}
