/*
 * Ring that can have a manager and a redundant manager and records the id of its base ring.
 */
package com.brarilix.planner.model.base.redundancy;

import static com.google.common.collect.Sets.newHashSet;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@EqualsAndHashCode(callSuper = true)
public class SubRing extends Ring {

    UUID manager;
    UUID redundantManager;
    UUID baseRingId;

    Set<UUID> connections = newHashSet();

    /**
     * Returns a fresh set of the base members plus each manager that is set; baseRingId and
     * connections are left out.
     */
    @Override
    public Set<UUID> getMembers() {
        Set<UUID> members = newHashSet();
        members.addAll(super.getMembers());
        if (this.getManager() != null) members.add(manager);
        if (this.getRedundantManager() != null) members.add(redundantManager);
        return members;
    }

    /**
     * Yields zero, one or two ids; if the manager and the redundant manager hold the same id, the
     * set has one entry.
     */
    public Set<UUID> getManagers() { return Stream.of(manager, redundantManager).filter(Objects::nonNull).collect(Collectors.toSet()); }
}
