/*
 * Broadcasts notifications to all current subscribers through one multicast sink. The sink buffers
 * up to Queues.SMALL_BUFFER_SIZE items and, with autoCancel false, stays usable after the last
 * subscriber leaves. notify is synchronized so concurrent emissions do not fail as non-serialized.
 * A failed emission is logged and the notification dropped.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.controllers.model.NotificationDto;
import com.brarilix.explorer.services.NotificationService;

import jakarta.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;
import reactor.util.concurrent.Queues;

@Service
@Slf4j
public class NotificationServiceImpl implements NotificationService {

    private final Sinks.Many<NotificationDto> sink;

    public NotificationServiceImpl() {
        sink = Sinks.many()
                .multicast()
                .onBackpressureBuffer(Queues.SMALL_BUFFER_SIZE, false);
    }

    @Override
    synchronized public void notify(@NotNull NotificationDto notification) {
        Sinks.EmitResult emitResult = sink.tryEmitNext(notification);
        if (emitResult.isFailure()) {
            log.error("Could not send notification " + notification);
        }
    }

    @Override
    public Flux<NotificationDto> getFlux() {
        return sink.asFlux();
    }
}
