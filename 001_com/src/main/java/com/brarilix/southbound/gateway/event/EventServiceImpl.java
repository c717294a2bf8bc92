package com.brarilix.southbound.gateway.event;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

@Component
@Slf4j
public class EventServiceImpl implements EventService {
    private final Sinks.Many<Event> sink =
            // This implementation is backpressure protected.
            // Pushing events faster than the backends can process
            // them just leads to events being dropped.
            Sinks.many()
                    .multicast()
                    .directBestEffort();

    /**
     * Synchronized because a Reactor sink rejects emissions from several threads at once instead
     * of ordering them.
     */
    @Override
    public synchronized void publishEvent(Event e) {
        // Does not throw; with no subscriber, or one not ready, the event is dropped and only the
        // logged result shows it.
        var emitResult = sink.tryEmitNext(e);
        log.info(""+emitResult);
    }

    @Override
    public Flux<Event> getEventStream() {
        return sink.asFlux();
    }
}
