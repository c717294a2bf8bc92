/*
 * Defines the gateway contract: a batch of protocol requests is answered either as one collection
 * or as a stream of single responses, alongside a separate event stream.
 */
package com.brarilix.southbound.gateway;

import com.brarilix.southbound.gateway.event.Event;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.Response;

import java.util.Collection;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ProtocolGateway {

  Mono<? extends Collection<Response>> processMono(Collection<Request> requests);

  Flux<Response> processFlux(Collection<Request> requests);

  Flux<Event> eventStream();

}
