package com.brarilix.southbound.gateway.event;

import reactor.core.publisher.Flux;

/**
 * Provides means to publish events to all subscribed listeners.
 */
public interface EventService {
    /**
     * Publish an event to all current subscribers.
     * 
     * @param e Event to be published.
     */
    void publishEvent(Event e);

    /**
     * Returns a flow stream providing all published events.
     * 
     * @return Flow stream providing all published events.
     */
    Flux<Event> getEventStream();
}
