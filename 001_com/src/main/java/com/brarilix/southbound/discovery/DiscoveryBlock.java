/*
 * Runs a discovery definition through the protocol gateway and turns each answer into the result
 * agent of its protocol. performDiscovery builds the gateway requests from the definition, hands
 * them to processFlux, and maps each emitted Response through toResultAgent as it arrives.
 * HiDiscovery, Prosoft and ICMP answers become their agents. Any other response goes to
 * GatewayErrors: an error element becomes the exception, and any other type fails with key
 * EXCEPTION.
 */
package com.brarilix.southbound.discovery;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.GatewayErrors;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.discovery.hidiscovery.HiDiscoveryResultAgent;
import com.brarilix.southbound.discovery.ping.PingResultAgent;
import com.brarilix.southbound.discovery.prosoft.ProsoftResultAgent;
import com.brarilix.southbound.gateway.ProtocolGateway;
import com.brarilix.southbound.gateway.protocol.Response;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryResponse;
import com.brarilix.southbound.gateway.protocol.icmp.IcmpResponse;
import com.brarilix.southbound.gateway.protocol.prosoft.ProsoftResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

/**
 * Runs a discovery through the protocol gateway. Every answer becomes the result agent of its
 * protocol as it arrives; an error the gateway reports (it comes last) ends the Flux with the
 * matching SouthboundException or MultipleSouthboundException.
 */
@Component
public class DiscoveryBlock {

  private final ProtocolGateway protocolGateway;

  public DiscoveryBlock(@Autowired ProtocolGateway protocolGateway) {
    this.protocolGateway = protocolGateway;
  }

  public Flux<ResultAgent> performDiscovery(DiscoveryDefinition definition) {
    return protocolGateway.processFlux(definition.toRequests())
        .map(DiscoveryBlock::toResultAgent);
  }

  private static ResultAgent toResultAgent(Response response) {
    return switch (response) {
      case HiDiscoveryResponse r -> new HiDiscoveryResultAgent(r);
      case ProsoftResponse r -> new ProsoftResultAgent(r);
      case IcmpResponse r -> new PingResultAgent(r);
      // Throwing inside map makes Reactor end the Flux with this error and cancel upstream, so
      // agents already emitted stay delivered and later answers are not mapped.
      default -> throw GatewayErrors.toException(response)
          .orElseGet(() -> new SouthboundException("Unexpected discovery response " + response, ErrorKey.EXCEPTION));
    };
  }
}
