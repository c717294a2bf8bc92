package com.brarilix.southbound;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.southbound.discovery.DiscoveryBlock;
import com.brarilix.southbound.discovery.hidiscovery.HiDiscoveryResultAgent;
import com.brarilix.southbound.discovery.hidiscovery.HiDiscoveryScanDefinition;
import com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryMode;
import com.brarilix.southbound.gateway.ProtocolGateway;
import com.brarilix.southbound.gateway.event.Event;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.Response;
import com.brarilix.southbound.gateway.protocol.error.EmptyScanResultException;
import com.brarilix.southbound.gateway.protocol.error.ErrorResponse;
import com.brarilix.southbound.gateway.protocol.error.MultipleErrorResponse;
import com.brarilix.southbound.gateway.protocol.error.ProtocolGatewayException;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryRequest;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;

/**
 * The gateway's error answers become southbound exceptions with the same key, message and
 * additional info; a discovery emits its findings before the error.
 */
class GatewayErrorsTest {

  @Test
  void errorResponseKeepsKeyMessageFormatAndAdditionalInfo() {
    SouthboundException error = GatewayErrors.toException(new ErrorResponse(new EmptyScanResultException("d0", "hidiscovery")));

    assertThat(error.getKey()).isEqualTo(ErrorKey.EMPTY_RESULT);
    assertThat(error.getMessage()).isEqualTo("key: EMPTY_RESULT, message: Empty result for a hidiscovery-scan on network interface d0");
    assertThat(error.getAdditionalInfo()).containsExactly("hidiscovery", "d0");
    assertThat(GatewayErrors.toException(new HiDiscoveryResponse())).isEmpty();
  }

  @Test
  void everyGatewayKeyHasItsSouthboundTwinAndMultipleErrorsStayApart() {
    Arrays.stream(com.brarilix.southbound.gateway.protocol.error.ErrorKey.values())
        .forEach(key -> assertThat(ErrorKey.valueOf(key.name()).name()).isEqualTo(key.name()));

    var multiple = GatewayErrors.toException(new MultipleErrorResponse(List.of(
        new EmptyScanResultException("d0", "prosoft"),
        new ProtocolGatewayException("refused", com.brarilix.southbound.gateway.protocol.error.ErrorKey.REFUSED)))).orElseThrow();

    assertThat(multiple).isInstanceOf(MultipleSouthboundException.class).isNotInstanceOf(SouthboundException.class);
    assertThat(((MultipleSouthboundException) multiple).getExceptions())
        .extracting(SouthboundException::getKey).containsExactly(ErrorKey.EMPTY_RESULT, ErrorKey.REFUSED);
  }

  @Test
  void discoveryEmitsTheDevicesThenFailsWithTheGatewayError() {
    var answer = new HiDiscoveryResponse();
    answer.setDeviceId("uuid-1");
    answer.setNetworkInterface("d0");
    answer.setHiDiscoveryMode(com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryMode.READ_WRITE);
    List<Request> sent = new ArrayList<>();
    var gateway = new ProtocolGateway() {
      @Override
      public Mono<? extends Collection<Response>> processMono(Collection<Request> requests) {
        return Mono.error(new UnsupportedOperationException());
      }

      @Override
      public Flux<Response> processFlux(Collection<Request> requests) {
        sent.addAll(requests);
        return Flux.just(answer, new ErrorResponse(new EmptyScanResultException("d1", "hidiscovery")));
      }

      @Override
      public Flux<Event> eventStream() {
        return Flux.empty();
      }
    };
    var definition = new HiDiscoveryScanDefinition();
    definition.setTimeout(2000);
    definition.setNetworkInterfaces(List.of("d0", "d1"));

    StepVerifier.create(new DiscoveryBlock(gateway).performDiscovery(definition).cast(HiDiscoveryResultAgent.class))
        .assertNext(agent -> {
          assertThat(agent.getUuid()).isEqualTo("uuid-1");
          assertThat(agent.getHiDiscoveryMode()).isEqualTo(HiDiscoveryMode.READ_WRITE);
        })
        .expectErrorSatisfies(e -> assertThat(((SouthboundException) e).getAdditionalInfo().get(1)).isEqualTo("d1"))
        .verify();
    assertThat(sent).singleElement().isInstanceOfSatisfying(HiDiscoveryRequest.class, r -> {
      assertThat(r.getTimeout()).isEqualTo(2000);
      assertThat(r.getNetworkInterfaces()).containsExactly("d0", "d1");
    });
  }
}
