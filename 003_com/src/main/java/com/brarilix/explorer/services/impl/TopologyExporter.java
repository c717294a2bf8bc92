/*
 * Converts topology content with the injected v0 converter and pushes the result to the planner
 * through WebClientToPlanner, returning the push as a Mono. The conversion runs as soon as
 * exportTopology is called, not on subscription, and any exception is turned into an error Mono,
 * so callers see failures only through the returned value.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.conversion.ConversionException;
import com.brarilix.conversion.topology.TopologyImportV0Converter;
import com.brarilix.data.topology.v0.TopologyImport;
import com.brarilix.explorer.model.TopologyContent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Slf4j
@Component
public class TopologyExporter {

    WebClientToPlanner webClientToPlanner;
    /**
     * Injected by type; TopologyConverter in this package is one component of this type.
     */
    TopologyImportV0Converter<TopologyContent> topologyConverter;

    //------------------------------------------
    // bean setters
    //------------------------------------------

    @Autowired
    public void setWebClientToPlanner(WebClientToPlanner webClientToPlanner) {
        this.webClientToPlanner = webClientToPlanner;
    }

    @Autowired
    public void setTopologyConverter(TopologyImportV0Converter<TopologyContent> topologyConverter) {
        this.topologyConverter = topologyConverter;
    }

    //------------------------------------------
    // Methods
    //------------------------------------------

    Mono<Void> exportTopology(TopologyContent topologyContent) {
        // The catch covers the checked ConversionException as well as runtime exceptions thrown
        // while the push Mono is being built, so exportTopology itself never throws.
        try {
            TopologyImport topologyImport = getTopologyImport(topologyContent);
            return webClientToPlanner.pushTopologyToPlanner(topologyImport);
        } catch (Exception e) {
            return Mono.error(e);
        }
    }

    //------------------------------------------
    // Private methods
    //------------------------------------------

    private TopologyImport getTopologyImport(TopologyContent topologyContent) throws ConversionException {
        return topologyConverter.convert(topologyContent);
    }
}
