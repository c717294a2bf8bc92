/*
 * Builds a FunctionBlockSupport over an in-memory AgentConfigurationRepository and a
 * ProtocolGateway whose processMono records every HttpRequest in sent and answers it with whatever
 * function device holds at that moment. One test drives SystemGroupFunctionBlock and
 * UploadCLIFunctionBlock through four outcomes in sequence, swapping device between steps. Each
 * failure must surface as a FunctionBlockException whose suppressed SouthboundException carries
 * the expected ErrorKey. Because sent and device are shared across the steps, their order matters:
 * sent.getFirst() is the first request recorded and sent.getLast() the latest.
 */
package com.brarilix.southbound.functionblocks;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;
import com.brarilix.southbound.functionblocks.systemgroup.SystemGroupFunctionBlock;
import com.brarilix.southbound.functionblocks.uploadcli.CLIDto;
import com.brarilix.southbound.functionblocks.uploadcli.CliUploadInfo;
import com.brarilix.southbound.functionblocks.uploadcli.UploadCLIFunctionBlock;
import com.brarilix.southbound.gateway.ProtocolGateway;
import com.brarilix.southbound.gateway.event.Event;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.Response;
import com.brarilix.southbound.gateway.protocol.error.ErrorResponse;
import com.brarilix.southbound.gateway.protocol.error.ProtocolGatewayException;
import com.brarilix.southbound.gateway.protocol.http.HttpRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatusCode;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;

/**
 * How the function blocks reach the device's JSON-RPC API through the gateway and how its
 * answers and failures come back.
 */
class FunctionBlockSupportTest {

  /**
   * Used only to parse the recorded JSON-RPC request body back into a tree.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  private final UUID deviceId = UUID.randomUUID();
  private final AgentConfigurationRepository repository = new AgentConfigurationRepository();
  private final List<HttpRequest> sent = new ArrayList<>();
  /**
   * Reassigned before each step, so the same support instance sees a different device behaviour
   * per step.
   */
  private Function<HttpRequest, Response> device;

  /**
   * processMono casts each request to HttpRequest, so a request of another kind would end the
   * stream with a ClassCastException. Each request is appended to sent before device maps it to a
   * response, and all responses are collected into one list.
   */
  private final FunctionBlockSupport support = new FunctionBlockSupport(new ProtocolGateway() {
    @Override
    public Mono<? extends Collection<Response>> processMono(Collection<Request> requests) {
      return Flux.fromIterable(requests).cast(HttpRequest.class).doOnNext(sent::add).map(device).collectList();
    }

    @Override
    public Flux<Response> processFlux(Collection<Request> requests) {
      // Every call fails, so only processMono ever yields answers.
      return Flux.error(new UnsupportedOperationException());
    }

    @Override
    public Flux<Event> eventStream() {
      // No events are ever emitted.
      return Flux.empty();
    }
  }, repository);

  /**
   * The response gets a fresh random id, and HttpStatusCode.valueOf accepts any three-digit code,
   * so statuses such as 401 need no named constant.
   */
  private static HttpResponse answer(int status, String body) {
    var response = new HttpResponse(UUID.randomUUID());
    response.setStatus(HttpStatusCode.valueOf(status));
    response.setBody(body);
    return response;
  }

  /**
   * Expects the error to be a FunctionBlockException wrapping a SouthboundException. Any other
   * shape throws ClassCastException inside expectErrorSatisfies, which fails that step.
   */
  private static ErrorKey keyOf(Throwable error) {
    return ((SouthboundException) ((FunctionBlockException) error).getSuppressedIfExists()).getKey();
  }

  @Test
  void failuresArriveAsFunctionBlockExceptionsWithTheirKey() throws Exception {
    // No configuration is saved for deviceId yet, so the first getData must fail with FAILED.
    var block = new SystemGroupFunctionBlock(support);
    StepVerifier.create(block.getData(deviceId))
        .expectErrorSatisfies(e -> assertThat(keyOf(e)).isEqualTo(ErrorKey.FAILED)).verify();

    // Saving an unsecured MOPS HTTP configuration lets later calls build an HTTP request for this
    // device.
    repository.save(new AgentConfigurationHttp(deviceId, AgentConfigurationHttp.Type.MOPS, false,
        InetAddress.getByName("10.99.0.2"), 80, 5000));
    // A 401 status maps to UNAUTHORIZED. The recorded request shows that the MOPS configuration
    // yields plain http to /mops_data with secure false.
    device = r -> answer(401, "");
    StepVerifier.create(block.getData(deviceId))
        .expectErrorSatisfies(e -> assertThat(keyOf(e)).isEqualTo(ErrorKey.UNAUTHORIZED)).verify();
    assertThat(sent.getFirst().getScheme()).isEqualTo("http");
    assertThat(sent.getFirst().getPath()).isEqualTo("/mops_data");
    assertThat(sent.getFirst().getSecure()).isFalse();

    // An HTTP 200 whose JSON-RPC body holds an error member still fails, here with
    // UPLOAD_CLI_SCRIPT_FAILED, so success rests on the body and not only on the status.
    device = r -> answer(200, "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-32000,\"message\":\"bad script\"}}");
    var script = new CliUploadInfo("a.cli", Flux.just(ByteBuffer.wrap("show".getBytes(StandardCharsets.UTF_8))));
    StepVerifier.create(new UploadCLIFunctionBlock(support).setData(deviceId, new CLIDto(script)))
        .expectErrorSatisfies(e -> assertThat(keyOf(e)).isEqualTo(ErrorKey.UPLOAD_CLI_SCRIPT_FAILED)).verify();
    // The upload request is the last one recorded; its params/content must hold the script bytes
    // in the encoded text asserted.
    assertThat(JSON.readTree(sent.getLast().getBody()).at("/params/content").asText()).isEqualTo("c2hvdw==");

    // A gateway-level ErrorResponse carries the gateway's own ErrorKey type. Its TIMEOUT must map
    // to the southbound ErrorKey.TIMEOUT, and the cause's class name and text must survive in the
    // message.
    device = r -> new ErrorResponse(new ProtocolGatewayException(new java.net.ConnectException("connection timed out"),
        com.brarilix.southbound.gateway.protocol.error.ErrorKey.TIMEOUT));
    StepVerifier.create(block.getData(deviceId))
        .expectErrorSatisfies(e -> {
          assertThat(keyOf(e)).isEqualTo(ErrorKey.TIMEOUT);
          assertThat(((FunctionBlockException) e).getSuppressedIfExists().getMessage()).contains("ConnectException", "timed out");
        }).verify();
  }
}
