package com.brarilix.explorer.services.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.brarilix.explorer.services.TopologyDiscovery;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;

/**
 * The topology run's state, which gates every later start and export.
 */
class TopologyServiceExplImplTest {

    @Test
    void aClientThatLeavesBeforeTheEndFreesTheNextRun() {
        TopologyDiscovery discovery = mock(TopologyDiscovery.class);
        when(discovery.discoverTopology()).thenReturn(Flux.never());
        TopologyServiceExplImpl service = new TopologyServiceExplImpl();
        service.setTopologyDiscovery(discovery);
        service.setTopologyDiscoveryStateProvider(new TopologyDiscoveryStateProviderImpl());

        service.startTopologyDiscovery().subscribe().dispose();

        assertThat(service.isTopologyDiscoveryInProgress()).isFalse();
    }
}
