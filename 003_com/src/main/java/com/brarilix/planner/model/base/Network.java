package com.brarilix.planner.model.base;

import com.fasterxml.jackson.annotation.JsonIgnoreType;

import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A network layer of a given type. Never written to JSON: nodes, links and termination points
 * point back at their network, which would recurse through the whole topology.
 */
@Getter
@Setter
@JsonIgnoreType
public class Network extends BaseId {

    private NetworkType networkType;
    private Set<Network> supporting;

    public Network(NetworkType networkType) {
        this.networkType = networkType;
    }

    public Network(UUID id, NetworkType networkType) {
        super(id);
        this.networkType = networkType;
    }
}
