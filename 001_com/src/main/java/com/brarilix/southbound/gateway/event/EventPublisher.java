/*
 * Publishes fifty INFO events through the injected EventService, one per second, starting as soon
 * as the bean is built; each event carries its tick number as text.
 */
package com.brarilix.southbound.gateway.event;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

@Slf4j
@Component
public class EventPublisher {

    final EventService eventService;

    public EventPublisher(@Autowired EventService eventService){
        this.eventService = eventService;

        // Ticks run from 0 to 49 on a timer thread, so the first event arrives about a second
        // after construction.
        Flux.interval(Duration.ofSeconds(1)).take(50).doOnNext(i -> {
            log.info("Publish event " + i);
            eventService.publishEvent(new Event(Event.Type.INFO, String.valueOf(i)));
        }).subscribe();
    }
}
