/*
 * Exposes the gateway over HTTP under /pgw: both POST endpoints hand the posted collection of
 * requests unchanged to ProtocolGateway, the events endpoint returns its event stream, and a
 * management endpoint lists network interfaces from NetworkInterfaceService. No method here
 * reshapes data; grouping, dispatch and error mapping all happen in the gateway.
 */
package com.brarilix.southbound.gateway;

import com.brarilix.southbound.gateway.event.Event;
import com.brarilix.southbound.gateway.management.NetworkInterface;
import com.brarilix.southbound.gateway.management.NetworkInterfaceService;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.Response;

import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
@Slf4j
@RequestMapping("/pgw")
public class ProtocolGatewayController {

  private final ProtocolGateway pgw;
  private final NetworkInterfaceService nifService;

  public ProtocolGatewayController(@Autowired ProtocolGateway pgw,
      @Autowired NetworkInterfaceService nifService) {
    this.pgw = pgw;
    this.nifService = nifService;
  }

  /**
   * Produces text/event-stream, so each Response is written as a server-sent event as soon as the
   * gateway emits it rather than after the whole batch.
   */
  @PostMapping(path = "/processFlux", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
  Flux<Response> processFlux(@RequestBody Collection<Request> requests) {
    return pgw.processFlux(requests);
  }

  /**
   * Returns a single body with every response, sent only after all protocol groups finish.
   */
  @PostMapping("/processMono")
  Mono<? extends Collection<Response>> processMono(@RequestBody Collection<Request> requests) {
    return pgw.processMono(requests);
  }

  @GetMapping("/events")
  Flux<? extends Event> getEvents() {
    return pgw.eventStream();
  }

  @GetMapping("/management/network-interfaces")
  List<NetworkInterface> getNetworkInterfaces() {
    return nifService.getNetworkInterfaces();
  }

}
