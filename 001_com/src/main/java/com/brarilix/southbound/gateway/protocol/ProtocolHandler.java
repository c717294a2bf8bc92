package com.brarilix.southbound.gateway.protocol;

import java.util.Collection;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Defines the interface that each protocol handler must implement.
 */
public interface ProtocolHandler {
  /**
   * Returns the identifier of the protocol that this ProtocolHandler will process
   * requests for. It must be the same as the protocol value that
   * shall be used by {@link Request} objects.
   *
   * @return identifier of the protocol that this handle can process
   * requests for.
   */
  String getProtocol();

  /**
   * Processes the provided requests and returns the resulting responses.
   *
   * @param requests Collection of {@link Request}s to be processed
   * @return Mono representing collection of {@link Response} of the executed
   *         requests.
   */
  Mono<? extends Collection<? extends Response>> processMono(Collection<Request> requests);

  /**
   * Processes the provided requests and returns the resulting responses.
   *
   * @param requests Collection of {@link Request}s to be processed
   * @return Flux representing the responses of the executed
   *         requests.
   */
  Flux<? extends Response> processFlux(Collection<Request> requests);
}
