package com.brarilix.planner.model.base.redundancy;

import static com.google.common.collect.Sets.newHashSet;

import com.brarilix.planner.model.base.BaseId;

import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A redundancy ring over switches: its clients, and in the subclasses its managers and the
 * connections that form it.
 */
@Getter
@Setter
public abstract class Ring extends BaseId {

    private String name;
    private Integer vlanId;
    private RedundancyType type;
    private Set<UUID> clients = newHashSet();

    /**
     * A new set of the clients; subclasses add their managers.
     */
    public Set<UUID> getMembers() {
        return clients == null ? newHashSet() : newHashSet(clients);
    }

    public boolean includes(UUID deviceId) {
        return getMembers().contains(deviceId);
    }

    public abstract Set<UUID> getConnections();

    public abstract void setConnections(Set<UUID> connections);
}
