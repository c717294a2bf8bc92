/*
 * Gives the function blocks their device calls through the protocol gateway. Each public method
 * first looks up, or is handed, the device's agent configuration of the needed type, then builds
 * one gateway request: a JSON-RPC POST, a HiDiscovery SET or a certificate probe. process sends
 * that request alone and turns a gateway error element into the exception. Each public method
 * wraps any error that is not yet a FunctionBlockException, so nested calls wrap only once.
 */
package com.brarilix.southbound.functionblocks;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.GatewayErrors;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHiDiscovery;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;
import com.brarilix.southbound.gateway.ProtocolGateway;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.Response;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryCommand;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * What the function blocks share: the device's agent configuration, the call through the protocol
 * gateway (JSON-RPC over HTTP, HiDiscovery set, certificate probe) and the error mapping. Every
 * error of these calls arrives as a FunctionBlockException carrying the SouthboundException.
 */
@Component
public class FunctionBlockSupport {

  /**
   * One shared mapper, configured once at build time. Unknown properties are ignored, so a DTO
   * needs only the fields it reads.
   */
  private static final ObjectMapper MAPPER = JsonMapper.builder()
      .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
      .build();

  private final ProtocolGateway protocolGateway;
  private final AgentConfigurationRepository agentConfigurationRepository;
  /**
   * Gives each JSON-RPC request its own id across all calls of this component; incrementAndGet
   * makes the first id 1 and keeps ids distinct under concurrent calls.
   */
  private final AtomicLong jsonRpcId = new AtomicLong();

  public FunctionBlockSupport(@Autowired ProtocolGateway protocolGateway,
      @Autowired AgentConfigurationRepository agentConfigurationRepository) {
    this.protocolGateway = protocolGateway;
    this.agentConfigurationRepository = agentConfigurationRepository;
  }

  /**
   * Calls a JSON-RPC method of the device's management API and emits its result (a NullNode for a
   * null result). A 401 or 403 fails with UNAUTHORIZED, any other failed status or a JSON-RPC
   * error with the given key.
   */
  public Mono<JsonNode> jsonRpc(UUID deviceId, String method, Object params, ErrorKey failure) {
    // configuration defers the repository read until subscription. The onErrorMap test leaves a
    // FunctionBlockException from inside untouched and wraps anything else under the method name.
    return configuration(deviceId, AgentConfigurationHttp.class)
        .flatMap(c -> callJsonRpc(c, method, params, failure))
        .onErrorMap(e -> !(e instanceof FunctionBlockException), e -> new FunctionBlockException(method, e));
  }

  /**
   * Does the same call with a configuration already at hand. A configuration of another type fails
   * with FAILED before any request is built, and that error is wrapped like the others.
   */
  public Mono<JsonNode> jsonRpc(AgentConfiguration configuration, String method, Object params, ErrorKey failure) {
    return Mono.just(configuration)
        .flatMap(c -> c instanceof AgentConfigurationHttp http ? callJsonRpc(http, method, params, failure)
            : Mono.error(new SouthboundException("No HTTP agent configuration for device " + c.getDeviceId(), ErrorKey.FAILED)))
        .onErrorMap(e -> !(e instanceof FunctionBlockException), e -> new FunctionBlockException(method, e));
  }

  /**
   * Calls a JSON-RPC method without parameters and reads its result as the given DTO.
   */
  public <T> Mono<T> jsonRpc(UUID deviceId, String method, Class<T> resultType) {
    // No params are passed, so the body has no params member. A failed conversion in toValue
    // happens after the inner jsonRpc's onErrorMap, which is why it is wrapped here.
    return jsonRpc(deviceId, method, null, ErrorKey.FAILED).map(result -> toValue(method, result, resultType))
        .onErrorMap(e -> !(e instanceof FunctionBlockException), e -> new FunctionBlockException(method, e));
  }

  /**
   * The configuration variant of the DTO call, following the same rules.
   */
  public <T> Mono<T> jsonRpc(AgentConfiguration configuration, String method, Class<T> resultType) {
    return jsonRpc(configuration, method, null, ErrorKey.FAILED).map(result -> toValue(method, result, resultType))
        .onErrorMap(e -> !(e instanceof FunctionBlockException), e -> new FunctionBlockException(method, e));
  }

  /**
   * Writes the given attributes through HiDiscovery; the device must have been found by a scan.
   */
  public Mono<Void> hiDiscoverySet(UUID deviceId, Map<HiDiscoveryRequest.DeviceAttribute, Object> attributes) {
    // Only an AgentConfigurationHiDiscovery of the device serves here; a device without one fails
    // with FAILED, wrapped as "hidiscovery set".
    return configuration(deviceId, AgentConfigurationHiDiscovery.class)
        .flatMap(c -> {
          var request = new HiDiscoveryRequest(HiDiscoveryCommand.SET);
          // The device is addressed by the HiDiscovery id and address stored with the
          // configuration, not by its UUID.
          request.setDeviceId(c.getHiDiscoveryUuid());
          request.setInetAddress(c.getInetAddress());
          request.setTimeout(c.getTimeout());
          // Each map entry becomes one set attribute, added in the map's iteration order.
          attributes.forEach(request::addSetAttribute);
          return process(request);
        })
        .then()
        .onErrorMap(e -> !(e instanceof FunctionBlockException), e -> new FunctionBlockException("hidiscovery set", e));
  }

  /**
   * Probes the certificate and the status at the path of the configuration's type.
   */
  public Mono<HttpResponse> certificate(AgentConfigurationHttp configuration) {
    // No lookup here: the caller supplies the configuration. The request is marked as a
    // certificate request, with no method, body or credentials set.
    var request = new HttpRequest();
    request.setCertificateRequest(true);
    request.setScheme(configuration.isSecured() ? "https" : "http");
    request.setHost(configuration.getInetAddress());
    request.setPort(configuration.getPort());
    request.setPath(configuration.getType().getPath());
    request.setTimeout(configuration.getTimeout());
    // A gateway error element fails the Mono. cast fails when the answer is not an HttpResponse,
    // and that error is also wrapped as "certificate".
    return process(request)
        .cast(HttpResponse.class)
        .onErrorMap(e -> !(e instanceof FunctionBlockException), e -> new FunctionBlockException("certificate", e));
  }

  /**
   * Takes the first configuration of the requested type, in the order the repository returns them;
   * a device with none fails with FAILED. Mono.defer repeats the lookup on each subscription.
   */
  private <T extends AgentConfiguration> Mono<T> configuration(UUID deviceId, Class<T> type) {
    return Mono.defer(() -> agentConfigurationRepository.findAllAgentConfigurationByDeviceId(deviceId).stream()
        .filter(type::isInstance)
        .map(type::cast)
        .findFirst()
        .map(Mono::just)
        .orElseGet(() -> Mono.error(new SouthboundException(
            "No " + type.getSimpleName() + " for device " + deviceId, ErrorKey.FAILED))));
  }

  private Mono<JsonNode> callJsonRpc(AgentConfigurationHttp configuration, String method, Object params, ErrorKey failure) {
    // The id is taken before the body is built, so even a request whose serialization fails uses
    // up an id.
    long id = jsonRpcId.incrementAndGet();
    var request = new HttpRequest();
    request.setScheme(configuration.isSecured() ? "https" : "http");
    request.setHost(configuration.getInetAddress());
    request.setPort(configuration.getPort());
    request.setMethod("POST");
    request.setPath(configuration.getType().getPath());
    request.setMediaType(MediaType.APPLICATION_JSON_VALUE);
    request.setTimeout(configuration.getTimeout());
    // Basic auth is set only when a username is configured; the password is passed along as
    // stored.
    if (configuration.getUsername() != null) {
      request.setBasicAuth(true);
      request.setUsername(configuration.getUsername());
      request.setPassword(configuration.getPassword());
    }
    // The fingerprint and the secure flag are set only for HTTPS, so a plain HTTP configuration
    // ignores any stored fingerprint.
    if (configuration.isSecured() && configuration.getFingerprint() != null) {
      request.setFingerprint(configuration.getFingerprint());
      request.setSecure(true);
    }
    try {
      // For example, fpc.set with id 7 gives
      // {"jsonrpc":"2.0","id":7,"method":"fpc.set","params":{...}}; params is left out when null.
      var body = MAPPER.createObjectNode().put("jsonrpc", "2.0").put("id", id).put("method", method);
      if (params != null) {
        body.set("params", MAPPER.valueToTree(params));
      }
      request.setBody(MAPPER.writeValueAsString(body));
    } catch (JsonProcessingException | IllegalArgumentException e) {
      // valueToTree throws IllegalArgumentException for params Jackson cannot convert. Both kinds
      // of failure become BAD_ARGUMENT before anything is sent.
      return Mono.error(new SouthboundException(e, ErrorKey.BAD_ARGUMENT));
    }
    return process(request)
        .cast(HttpResponse.class)
        .map(response -> toResult(method, response, failure));
  }

  private static JsonNode toResult(String method, HttpResponse response, ErrorKey failure) {
    // 401 and 403 are checked first, so they report UNAUTHORIZED instead of the caller's key. For
    // example, 404 fails with the given key, while 204 goes on to parsing.
    int status = response.getStatus();
    if (status == 401 || status == 403) {
      throw new SouthboundException(method + ": HTTP status " + status, ErrorKey.UNAUTHORIZED);
    }
    if (status < 200 || status > 299) {
      throw new SouthboundException(method + ": HTTP status " + status, failure);
    }
    JsonNode answer;
    try {
      // A null body is parsed as empty text; the resulting empty or missing tree is rejected by
      // the check below.
      answer = MAPPER.readTree(response.getBody() == null ? "" : response.getBody());
    } catch (JsonProcessingException e) {
      throw new SouthboundException(method + ": no JSON-RPC answer: " + e.getOriginalMessage(), failure);
    }
    // Because hasNonNull is used, an error member holding JSON null does not count as an error:
    // {"error":null,"result":5} yields 5.
    if (answer == null || answer.isMissingNode() || answer.hasNonNull("error")) {
      throw new SouthboundException(method + ": " + (answer == null ? "empty answer" : answer.path("error")), failure);
    }
    // A missing result member becomes a NullNode; a result that is present, even JSON null, is
    // returned as it is.
    return answer.path("result").isMissingNode() ? MAPPER.nullNode() : answer.get("result");
  }

  private static <T> T toValue(String method, JsonNode result, Class<T> type) {
    try {
      // Unknown result fields are skipped; a type mismatch becomes FAILED with Jackson's message.
      return MAPPER.treeToValue(result, type);
    } catch (JsonProcessingException | IllegalArgumentException e) {
      throw new SouthboundException(method + ": unexpected result: " + e.getMessage(), ErrorKey.FAILED);
    }
  }

  /**
   * Sends one request; its answer, or the error the gateway reported for it.
   */
  private Mono<Response> process(Request request) {
    // Only the first response is used. An error element becomes the Mono's error, and an empty
    // list completes the Mono empty, so callers' map steps never run.
    return protocolGateway.processMono(List.of(request))
        .flatMap(responses -> responses.stream().findFirst()
            .map(response -> GatewayErrors.toException(response).<Mono<Response>>map(Mono::error)
                .orElseGet(() -> Mono.just(response)))
            .orElseGet(Mono::empty));
  }
}
