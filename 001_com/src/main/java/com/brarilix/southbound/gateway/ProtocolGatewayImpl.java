/*
 * Dispatches request batches to protocol handlers and maps their failures to error responses.
 * Handlers are keyed by the protocol they report, requests are grouped by the same key, and each
 * group reaches its handler as one list, with up to 256 groups in flight. Both entry points hold
 * errors until every group ends, then turn a lone ProtocolGatewayException into an ErrorResponse
 * and combined failures into a MultipleErrorResponse.
 */
package com.brarilix.southbound.gateway;

import com.brarilix.southbound.gateway.event.Event;
import com.brarilix.southbound.gateway.event.EventService;
import com.brarilix.southbound.gateway.protocol.ProtocolHandler;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.Response;
import com.brarilix.southbound.gateway.protocol.error.ErrorResponse;
import com.brarilix.southbound.gateway.protocol.error.MultipleErrorResponse;
import com.brarilix.southbound.gateway.protocol.error.ProtocolGatewayException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

import reactor.core.Exceptions;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.concurrent.Queues;

@Slf4j
@Component
@Primary
public class ProtocolGatewayImpl implements ProtocolGateway {

  private final EventService eventService;
  private final Map<String, ProtocolHandler> protocolHandlers = new HashMap<>();

  public ProtocolGatewayImpl(@Autowired List<ProtocolHandler> protocolHandlers,
      @Autowired EventService eventService) {
    // When two handlers report the same protocol, the later one in the injected list replaces the
    // earlier.
    protocolHandlers.forEach(h -> this.protocolHandlers.put(h.getProtocol(), h));
    this.eventService = eventService;
  }

  @Override
  public Mono<? extends Collection<Response>> processMono(Collection<Request> requests) {
    // Requests with protocols A, B, A form two groups, so the A handler gets both A requests in
    // one processMono call; the per-group collections are then flattened into one list.
    return Flux.fromIterable(requests)
        .groupBy(Request::getProtocol)
        .flatMapDelayError(f -> f.collectList().flatMap(protocolHandlers.get(f.key())::processMono),
            Queues.SMALL_BUFFER_SIZE, Queues.XS_BUFFER_SIZE)
        .flatMapIterable(Function.identity())
        .cast(Response.class)
        .collectList()
        .doOnError(e -> log.info("Error in the ProtocolGateway", e))
        .onErrorResume(Exceptions::isMultiple, e ->
            Mono.just(
                List.of(new MultipleErrorResponse(Arrays.stream(e.getSuppressed())
                    .filter(ProtocolGatewayException.class::isInstance)
                    .map(ProtocolGatewayException.class::cast)
                    .toList())))
        ).onErrorResume(ProtocolGatewayException.class, e -> Mono.just(List.of(new ErrorResponse(e))
        ));
  }

  @Override
  public Flux<Response> processFlux(Collection<Request> requests) {
    return Flux.fromIterable(requests)
        .groupBy(Request::getProtocol)
        .flatMapDelayError(
            f -> f.collectList().flatMapMany(l -> protocolHandlers.get(f.key()).processFlux(l)),
            Queues.SMALL_BUFFER_SIZE, Queues.XS_BUFFER_SIZE)
        .cast(Response.class)
        .doOnError(e -> log.info("Error in the ProtocolGateway", e))
        .onErrorResume(ProtocolGatewayException.class, e -> Flux.just(new ErrorResponse(e)))
        .onErrorResume(Exceptions::isMultiple, e -> Mono.just(
            new MultipleErrorResponse(Arrays.stream(e.getSuppressed())
                .filter(ProtocolGatewayException.class::isInstance)
                .map(ProtocolGatewayException.class::cast).toList()))
        );
  }

  @Override
  public Flux<Event> eventStream() {
    return eventService.getEventStream();
  }
}
