/*
 * Starts the Spring Boot application on a random port and calls its /pgw endpoints through
 * WebTestClient. Two local servers answer every path with 200 and "hello": an HTTPS one whose
 * self-signed EC certificate keytool generates at startup, and a plain HTTP one. The upper-case
 * hex SHA-256 fingerprint of that certificate is what requests pin. Pinning must gate TLS, a
 * secure request over plain http must abort, and a certificate request must report the same
 * fingerprint. Further tests check ICMP ping, the event stream and the interface listing against
 * what this machine reports.
 */
package com.brarilix.southbound.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.southbound.gateway.event.Event;
import com.brarilix.southbound.gateway.event.EventService;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;

/**
 * The gateway's jobs through its HTTP API. The device is a local HTTPS server with a self-signed
 * certificate on 127.0.0.1; pings stay on this machine.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ProtocolGatewayJobsTest {

  private static HttpsServer device;
  private static HttpServer plainDevice;
  /**
   * Hex of the SHA-256 digest over the certificate's DER encoding, upper-case, the same form the
   * gateway reports in certificateRequest answers.
   */
  private static String fingerprint;

  @Autowired
  private WebTestClient client;

  @Autowired
  private EventService eventService;

  @BeforeAll
  static void startDevices(@TempDir Path dir) throws Exception {
    // The keystore lives in the JUnit temporary directory, so nothing is left behind.
    String keyStore = dir.resolve("device.p12").toString();
    // keytool is taken from the running JDK's java.home, so no PATH lookup is needed. The
    // certificate is valid for 2 days, and inheritIO puts keytool's output into the test log.
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "device", "-keyalg", "EC", "-dname", "CN=device", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", "secret", "-keypass", "secret")
        .inheritIO().start();
    // A nonzero exit aborts setup before any server is created.
    assertThat(keytool.waitFor()).isZero();

    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore)) {
      ks.load(in, "secret".toCharArray());
    }
    fingerprint = HexFormat.of().withUpperCase().formatHex(
        MessageDigest.getInstance("SHA-256").digest(ks.getCertificate("device").getEncoded()));
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "secret".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    // The context carries only the server key; null trust managers and random source select the
    // JSSE defaults.
    ssl.init(kmf.getKeyManagers(), null, null);

    // Port 0 lets the system choose a free port, which httpRequest reads back from getAddress.
    device = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    device.setHttpsConfigurator(new HttpsConfigurator(ssl));
    plainDevice = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    for (HttpServer server : List.of(device, plainDevice)) {
      // Both servers share one handler; the headers announce the exact body length before the body
      // is written.
      server.createContext("/", exchange -> {
        byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
      server.start();
    }
  }

  @AfterAll
  static void stopDevices() {
    // stop(0) closes at once without waiting for open exchanges.
    device.stop(0);
    plainDevice.stop(0);
  }

  /**
   * more is spliced in raw before the closing brace, so it must be empty or start with a comma.
   * For example, more = ",\"secure\":true" ends the object with ,"timeout":5000,"secure":true}.
   */
  private String httpRequest(HttpServer server, String scheme, String more) {
    return "{\"protocol\":\"http\",\"host\":\"127.0.0.1\",\"scheme\":\"" + scheme + "\",\"port\":"
        + server.getAddress().getPort() + ",\"timeout\":5000" + more + "}";
  }

  /**
   * Posts the requests as one JSON array to /pgw/<endpoint> and flattens the answer into elements.
   * A non-200 status fails before the body is read, and block gives up after 20 s.
   */
  private List<JsonNode> process(String endpoint, String... requests) {
    return client.post().uri("/pgw/" + endpoint)
        .contentType(MediaType.APPLICATION_JSON)
        .bodyValue("[" + String.join(",", requests) + "]")
        .exchange()
        .expectStatus().isOk()
        .returnResult(JsonNode.class).getResponseBody()
        .flatMapIterable(ProtocolGatewayJobsTest::elements)
        .collectList().block(Duration.ofSeconds(20));
  }

  // a JSON array body may arrive whole or element by element
  private static Iterable<JsonNode> elements(JsonNode node) {
    return node.isArray() ? node : List.of(node);
  }

  @Test
  void httpsRequestPassesOnlyWithThePinnedFingerprint() {
    // pinned carries secure and the fingerprint; unpinned carries neither. Each case is run
    // through both processMono and processFlux, which must agree.
    String pinned = httpRequest(device, "https", ",\"secure\":true,\"fingerprint\":\"" + fingerprint + "\"");
    String unpinned = httpRequest(device, "https", "");
    // unpinned first: within the 1 s TLS session timeout a new request would resume the pinned session
    for (String endpoint : List.of("processMono", "processFlux")) {
      // The refusal comes back inside a 200 answer as an ErrorResponse element keyed SECURITY, not
      // as an HTTP error.
      JsonNode refused = process(endpoint, unpinned).get(0);
      assertThat(refused.path("type").asText()).isEqualTo("ErrorResponse");
      assertThat(refused.path("key").asText()).isEqualTo("SECURITY");
    }
    for (String endpoint : List.of("processMono", "processFlux")) {
      // With the pin in place, the device's status and body pass through unchanged.
      JsonNode ok = process(endpoint, pinned).get(0);
      assertThat(ok.path("type").asText()).isEqualTo("HttpResponse");
      assertThat(ok.path("status").asInt()).isEqualTo(200);
      assertThat(ok.path("body").asText()).isEqualTo("hello");
    }
  }

  @Test
  void secureRequestOverPlainHttpIsAborted() {
    // The secure flag over the http scheme yields ABORTED rather than SECURITY.
    JsonNode aborted = process("processMono",
        httpRequest(plainDevice, "http", ",\"secure\":true,\"fingerprint\":\"" + fingerprint + "\"")).get(0);
    assertThat(aborted.path("key").asText()).isEqualTo("ABORTED");
  }

  @Test
  void certificateRequestReturnsFingerprintAndValidity() {
    // The reported fingerprint must equal the one computed from the keystore. Validity is VALID
    // because the certificate was made moments ago with a 2-day lifetime.
    JsonNode response = process("processMono", httpRequest(device, "https", ",\"certificateRequest\":true")).get(0);
    assertThat(response.path("status").asInt()).isEqualTo(200);
    assertThat(response.path("certificate").path("fingerprint").asText()).isEqualTo(fingerprint);
    assertThat(response.path("certificate").path("validity").asText()).isEqualTo("VALID");
  }

  @Test
  void icmpPingTellsAliveFromSilent() throws SocketException {
    // a link-local address scoped to the loopback: the echo never leaves this machine, nobody answers
    String silent = "fe80::1%" + NetworkInterface.getByName("lo").getIndex();
    // Both pings go in one call, and the answers are keyed by requestId, so their order does not
    // matter. toMap would throw if two answers shared an id.
    Map<String, JsonNode> byId = process("processMono",
        "{\"protocol\":\"icmp\",\"id\":\"00000000-0000-0000-0000-000000000001\",\"ipAddress\":\"127.0.0.1\",\"timeout\":1000,\"count\":2}",
        "{\"protocol\":\"icmp\",\"id\":\"00000000-0000-0000-0000-000000000002\",\"ipAddress\":\"" + silent + "\",\"timeout\":1000,\"count\":1}")
        .stream().collect(Collectors.toMap(n -> n.path("requestId").asText(), Function.identity()));

    JsonNode alive = byId.get("00000000-0000-0000-0000-000000000001");
    assertThat(alive.path("alive").asBoolean()).isTrue();
    // replyDelay must be an integer node, not merely present.
    assertThat(alive.path("replyDelay").isInt()).isTrue();
    JsonNode silentResponse = byId.get("00000000-0000-0000-0000-000000000002");
    // A silent target still gets an IcmpResponse, with alive false, rather than an ErrorResponse.
    assertThat(silentResponse.path("type").asText()).isEqualTo("IcmpResponse");
    assertThat(silentResponse.path("alive").asBoolean()).isFalse();
  }

  @Test
  void eventsAreStreamed() {
    // published until the stream has one, since events without a subscriber are dropped
    Disposable publisher = Flux.interval(Duration.ofMillis(100))
        .subscribe(i -> eventService.publishEvent(new Event(Event.Type.INFO, "test event")));
    // The finally block stops the publisher even when the assertion or the wait fails.
    try {
      // Other events may share the stream, so only the test message is taken. blockFirst waits at
      // most 10 s and throws if it runs out.
      JsonNode event = client.get().uri("/pgw/events").accept(MediaType.TEXT_EVENT_STREAM)
          .exchange()
          .expectStatus().isOk()
          .returnResult(JsonNode.class).getResponseBody()
          .filter(e -> "test event".equals(e.path("message").asText()))
          .blockFirst(Duration.ofSeconds(10));
      assertThat(event.path("type").asText()).isEqualTo("INFO");
    } finally {
      publisher.dispose();
    }
  }

  @Test
  void networkInterfacesOfThisMachineAreListed() throws SocketException {
    // The expected map holds interfaces that are up and not loopback, by name to index. An
    // interface whose state cannot be read is left out.
    Map<String, Integer> expected = NetworkInterface.networkInterfaces()
        .filter(nif -> {
          try {
            return nif.isUp() && !nif.isLoopback();
          } catch (SocketException e) {
            return false;
          }
        })
        .collect(Collectors.toMap(NetworkInterface::getName, NetworkInterface::getIndex));

    List<JsonNode> listed = client.get().uri("/pgw/management/network-interfaces")
        .exchange()
        .expectStatus().isOk()
        .returnResult(JsonNode.class).getResponseBody()
        .flatMapIterable(ProtocolGatewayJobsTest::elements).collectList().block(Duration.ofSeconds(10));

    // Comparing maps requires the same names with the same indices and no extras; toMap would
    // throw on a duplicate name in the listing.
    assertThat(listed.stream().collect(Collectors.toMap(n -> n.path("name").asText(), n -> n.path("index").asInt())))
        .isEqualTo(expected);
  }
}
