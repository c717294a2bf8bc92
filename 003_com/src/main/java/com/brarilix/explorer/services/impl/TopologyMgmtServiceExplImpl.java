/*
 * Delegates each topology operation to TopologyServiceExpl and maps model results into controller
 * DTOs: discovery events one at a time through TopologyEventMapper and the current topology
 * through TopologyContentMapper. Cancel and export results pass through unchanged. All three
 * collaborators are set by setter injection before any method is called.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.controllers.model.TopologyContentDto;
import com.brarilix.explorer.controllers.model.TopologyContentMapper;
import com.brarilix.explorer.controllers.model.TopologyEventDto;
import com.brarilix.explorer.controllers.model.TopologyEventMapper;
import com.brarilix.explorer.services.TopologyMgmtServiceExpl;
import com.brarilix.explorer.services.TopologyServiceExpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class TopologyMgmtServiceExplImpl implements TopologyMgmtServiceExpl {

    private TopologyServiceExpl topologyServiceExpl;
    private TopologyContentMapper topologyContentMapper;
    private TopologyEventMapper topologyEventMapper;

    /**
     * Spring resolves this setter by its parameter type, so the setter name does not need to match
     * the field it sets.
     */
    @Autowired
    public void setTopologyDiscoveryService(TopologyServiceExpl topologyServiceExpl) {
        this.topologyServiceExpl = topologyServiceExpl;
    }

    @Autowired
    public void setTopologyViewMapper(TopologyContentMapper topologyContentMapper) {
        this.topologyContentMapper = topologyContentMapper;
    }

    @Autowired
    public void setTopologyEventMapper(TopologyEventMapper topologyEventMapper) {
        this.topologyEventMapper = topologyEventMapper;
    }

    @Override
    public Flux<TopologyEventDto> startTopologyDiscovery() {
        // Mapping is lazy: each event is converted only when it is emitted, and if the mapper
        // returns null, Reactor's map ends the flux with an error.
        return topologyServiceExpl.startTopologyDiscovery()
                .map(topologyEvent -> topologyEventMapper.toDto(topologyEvent));
    }

    @Override
    public Mono<Void> cancelTopologyDiscovery() {
        return topologyServiceExpl.cancelTopologyDiscovery();
    }

    @Override
    public TopologyContentDto getTopology() {
        // Unlike the other operations this one is synchronous, so the topology is mapped as it
        // stands at the moment of the call.
        return topologyContentMapper.toDto(topologyServiceExpl.getTopology());
    }

    @Override
    public Mono<Void> exportTopologyToPlanner() {
        return topologyServiceExpl.exportTopologyToPlanner();
    }
}
