/*
 * Runs DiscoveryBlock against an in-memory ProtocolGateway that records every request batch and
 * replays fixed answers through processFlux. The first test checks that a found device is emitted
 * as an agent before an ErrorResponse ends the stream with a SouthboundException. It also checks
 * that a single HiDiscoveryRequest carries the scan's timeout and both interfaces. The second test
 * checks that every gateway ErrorKey name exists on the southbound side, and that a
 * MultipleErrorResponse turns into one MultipleSouthboundException with its keys kept in order.
 */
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
 * Through a discovery: the gateway's error answers become southbound exceptions with the same key,
 * message and additional info, after the findings that came before them; several errors stay apart.
 */
class SouthboundErrorsTest {

  /**
   * JUnit 5 creates a new instance for each test method by default, so the recorded requests never
   * carry over between tests.
   */
  private final List<Request> sent = new ArrayList<>();

  private DiscoveryBlock discoveryAnswering(Response... answers) {
    return new DiscoveryBlock(new ProtocolGateway() {
      @Override
      public Mono<? extends Collection<Response>> processMono(Collection<Request> requests) {
        // Fails on purpose, so a test can only pass if discovery uses the flux path.
        return Mono.error(new UnsupportedOperationException());
      }

      @Override
      public Flux<Response> processFlux(Collection<Request> requests) {
        sent.addAll(requests);
        // The answers are replayed in argument order whatever was requested, so the device answer
        // passed first is emitted before the error that follows it.
        return Flux.just(answers);
      }

      @Override
      public Flux<Event> eventStream() {
        return Flux.empty();
      }
    });
  }

  private static HiDiscoveryScanDefinition scanOf(String... nifs) {
    var definition = new HiDiscoveryScanDefinition();
    // The 2000 ms set here is checked again on the request that was actually sent.
    definition.setTimeout(2000);
    definition.setNetworkInterfaces(List.of(nifs));
    return definition;
  }

  @Test
  void discoveryEmitsTheDevicesThenFailsWithTheGatewayError() {
    var answer = new HiDiscoveryResponse();
    answer.setDeviceId("uuid-1");
    answer.setNetworkInterface("d0");
    answer.setHiDiscoveryMode(com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryMode.READ_WRITE);
    // Two answers: a device on d0, then the empty-result error for d1.
    var discovery = discoveryAnswering(answer, new ErrorResponse(new EmptyScanResultException("d1", "hidiscovery")));

    StepVerifier.create(discovery.performDiscovery(scanOf("d0", "d1")).cast(HiDiscoveryResultAgent.class))
        .assertNext(agent -> {
          assertThat(agent.getUuid()).isEqualTo("uuid-1");
          assertThat(agent.getHiDiscoveryMode()).isEqualTo(HiDiscoveryMode.READ_WRITE);
        })
        .expectErrorSatisfies(e -> {
          SouthboundException error = (SouthboundException) e;
          assertThat(error.getKey()).isEqualTo(ErrorKey.EMPTY_RESULT);
          // The southbound message puts the key in front of the gateway's bare message. The
          // additional info keeps the protocol-then-interface order of EmptyScanResultException.
          assertThat(error.getMessage()).isEqualTo("key: EMPTY_RESULT, message: Empty result for a hidiscovery-scan on network interface d1");
          assertThat(error.getAdditionalInfo()).containsExactly("hidiscovery", "d1");
        })
        .verify();
    // Both interfaces must travel in one request, not one request per interface.
    assertThat(sent).singleElement().isInstanceOfSatisfying(HiDiscoveryRequest.class, r -> {
      assertThat(r.getTimeout()).isEqualTo(2000);
      assertThat(r.getNetworkInterfaces()).containsExactly("d0", "d1");
    });
  }

  @Test
  void everyGatewayKeyHasItsSouthboundTwinAndMultipleErrorsStayApart() {
    // valueOf throws for any gateway key that has no southbound key of the same name, which fails
    // the test.
    Arrays.stream(com.brarilix.southbound.gateway.protocol.error.ErrorKey.values())
        .forEach(key -> assertThat(ErrorKey.valueOf(key.name()).name()).isEqualTo(key.name()));

    var discovery = discoveryAnswering(new MultipleErrorResponse(List.of(
        new EmptyScanResultException("d0", "prosoft"),
        new ProtocolGatewayException("refused", com.brarilix.southbound.gateway.protocol.error.ErrorKey.REFUSED))));

    StepVerifier.create(discovery.performDiscovery(scanOf("d0")))
        .expectErrorSatisfies(e -> {
          // The two errors must stay grouped, not be flattened into a single SouthboundException.
          assertThat(e).isInstanceOf(MultipleSouthboundException.class).isNotInstanceOf(SouthboundException.class);
          assertThat(((MultipleSouthboundException) e).getExceptions())
              .extracting(SouthboundException::getKey).containsExactly(ErrorKey.EMPTY_RESULT, ErrorKey.REFUSED);
        })
        .verify();
  }
}
