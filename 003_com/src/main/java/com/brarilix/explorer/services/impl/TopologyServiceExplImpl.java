/*
 * Coordinates topology discovery for callers. Before starting discovery it asks the shared state
 * provider to move into a running state, and it resets that state when the discovery Flux
 * terminates. If the provider rejects a start or cancel request, the request becomes an error
 * signal, and a rejected start also sends an error notification. Reading the topology is delegated
 * to the discovery service, and export to the planner is refused while discovery is in progress.
 * Whether discovery is running is tracked only by the injected state provider, not by this class.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.controllers.model.NotificationDto;
import com.brarilix.explorer.model.TopologyContent;
import com.brarilix.explorer.model.TopologyEvent;
import com.brarilix.explorer.services.NotificationService;
import com.brarilix.explorer.services.TopologyDiscovery;
import com.brarilix.explorer.services.TopologyDiscoveryStateProvider;
import com.brarilix.explorer.services.TopologyServiceExpl;

import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@Data
@Slf4j
public class TopologyServiceExplImpl implements TopologyServiceExpl {

    private NotificationService notificationService;
    private TopologyDiscovery topologyDiscovery;
    private TopologyDiscoveryStateProvider topologyDiscoveryStateProvider;
    private TopologyExporter topologyExporter;

    @Autowired
    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Autowired
    public void setTopologyDiscovery(TopologyDiscovery topologyDiscovery) {
        this.topologyDiscovery = topologyDiscovery;
    }

    @Autowired
    public void setTopologyDiscoveryStateProvider(TopologyDiscoveryStateProvider topologyDiscoveryStateProvider) {
        this.topologyDiscoveryStateProvider = topologyDiscoveryStateProvider;
    }

    @Autowired
    public void setTopologyExporter(TopologyExporter topologyExporter) {
        this.topologyExporter = topologyExporter;
    }

    @Override
    public Flux<TopologyEvent> startTopologyDiscovery() {
        // The state check and transition happen when this method is called, not when the Flux is
        // subscribed. The provider must be a TopologyDiscoveryStateProviderImpl, or the cast
        // throws ClassCastException.
        if (((TopologyDiscoveryStateProviderImpl) topologyDiscoveryStateProvider).performDiscoveryStart()) {
            return topologyDiscovery.discoverTopology()
                    .doFinally(signalType -> {
                        terminate();
                        if (log.isDebugEnabled()) {
                            log.debug("TOPOLOGY_DISCOVERY_COMPLETED");
                        }
                    });
        } else {
            log.error("TOPOLOGY_DISCOVERY_ALREADY_IN_PROGRESS");
            // The notification is sent and the error is returned right away, without touching the
            // discovery already running.
            notificationService.notify(new NotificationDto(
                    NotificationDto.NotificationType.TOPOLOGY_OPERATION_ERROR,
                    NotificationDto.Severity.ERROR,
                    List.of("TOPOLOGY_DISCOVERY_ALREADY_IN_PROGRESS")
            ));
            return Flux.error(new IllegalStateException("TOPOLOGY_DISCOVERY_ALREADY_IN_PROGRESS"));
        }
    }

    @Override
    public Mono<Void> cancelTopologyDiscovery() {
        // A successful cancel only changes the provider state, sends an INFO notification and
        // returns an empty Mono. The reset to idle is done by terminate, not here.
        if (((TopologyDiscoveryStateProviderImpl) topologyDiscoveryStateProvider).performDiscoveryCancel()) {
            if (log.isDebugEnabled()) {
                log.debug("TOPOLOGY_DISCOVERY_CANCELED");
            }
            notificationService.notify(new NotificationDto(
                    NotificationDto.NotificationType.TOPOLOGY_OPERATION_CANCELED,
                    NotificationDto.Severity.INFO,
                    List.of("TOPOLOGY_DISCOVERY_CANCELED")
            ));
            return Mono.empty();
        } else {
            log.error("TOPOLOGY_DISCOVERY_CANCEL_FORBIDDEN");
            return Mono.error(new IllegalStateException("TOPOLOGY_DISCOVERY_CANCEL_FORBIDDEN"));
        }
    }

    @Override
    public TopologyContent getTopology() {
        return topologyDiscovery.getTopology();
    }

    @Override
    public Mono<Void> exportTopologyToPlanner() {
        // Export is refused while the provider reports discovery in progress. The error is a plain
        // RuntimeException, unlike the IllegalStateException used for start and cancel.
        if (isTopologyDiscoveryInProgress()) {
            return Mono.error(new RuntimeException("TOPOLOGY_DISCOVERY_IN_PROGRESS"));
        }
        return topologyExporter.exportTopology(topologyDiscovery.getTopology());
    }

    @Override
    public boolean isTopologyDiscoveryInProgress() {
        return topologyDiscoveryStateProvider.isTopologyDiscoveryInProgress();
    }

    /**
     * Returns the provider to its idle state; called only from the doFinally hook above.
     */
    private void terminate() {
        ((TopologyDiscoveryStateProviderImpl) topologyDiscoveryStateProvider).resetState();
    }

    protected enum State {
        STOPPED,
        RUNNING,
        CANCELING
    }

}
