/*
 * Describes a VLAN by type, numeric VLAN ID, optional name and a set of member device UUIDs, with
 * identity coming from BaseId. Callers ask whether a device belongs through includes, which checks
 * the current member set.
 */
package com.brarilix.planner.model.base.vlan;

import com.google.common.collect.Sets;
import com.brarilix.planner.model.base.BaseId;

import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class Vlan extends BaseId {
    private String name;
    private Integer vlanId;
    private VlanType type;
    private Set<UUID> members = Sets.newHashSet();

    public Vlan(VlanType type, Integer vlanId) {
        this.type = type;
        this.vlanId = vlanId;
    }

    public Vlan(VlanType type, Integer vlanId, Set<UUID> members) {
        this.type = type;
        this.vlanId = vlanId;
        // Copies the given members into a new HashSet, so later changes to the caller's set do not
        // reach this VLAN.
        this.members = Sets.newHashSet(members);
    }

    public Vlan(VlanType type, Integer vlanId, Set<UUID> members, String name) {
        this(type, vlanId, members);
        this.name = name;
    }

    /**
     * Equality and hashing defer to BaseId rather than comparing name, vlanId, type or members
     * here.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public boolean includes(UUID deviceId) {
        return getMembers().contains(deviceId);
    }
}
