/*
 * Forwards topology events to a Reactor FluxSink given at construction: each event is emitted as
 * the next element, and completion or an error ends the stream. Every method is synchronized on
 * the instance, so signals coming from concurrent discovery work reach the sink one at a time.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.model.TopologyEvent;
import com.brarilix.explorer.services.TopologyEventNotifier;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.FluxSink;

@Slf4j
@AllArgsConstructor
class TopologyEventNotifierImpl implements TopologyEventNotifier {

    private FluxSink<TopologyEvent> fluxSink;

    @Override
    public synchronized void notify(@NotNull TopologyEvent notification) {
        if (log.isDebugEnabled()) {
            log.debug("notify topology event: " + notification);
        }
        fluxSink.next(notification);
    }

    @Override
    public synchronized void topologyCompleted() {
        if (log.isDebugEnabled()) {
            log.debug("notify topology completed: ");
        }
        // After complete or error the stream is over, so later notify calls reach no subscriber.
        fluxSink.complete();
    }

    @Override
    public synchronized void topologyError(Throwable t) {
        if (log.isDebugEnabled()) {
            log.debug("notify topology error: " + t.getClass().getSimpleName() + "; " + t.getMessage());
        }
        fluxSink.error(t);
    }
}
