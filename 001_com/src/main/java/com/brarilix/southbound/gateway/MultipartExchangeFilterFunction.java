/*
 * Declares a no-op WebClient filter. Each request is forwarded as the same object to the next
 * exchange function, and that function's response Mono goes back to the caller without being
 * wrapped.
 */
package com.brarilix.southbound.gateway;

import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * Filter on both gateway WebClients; it passes every exchange on unchanged.
 */
public class MultipartExchangeFilterFunction implements ExchangeFilterFunction {

  @Override
  public Mono<ClientResponse> filter(ClientRequest request, ExchangeFunction next) {
    // Anything set on the request before this filter reaches the connector as it was.
    return next.exchange(request);
  }
}
