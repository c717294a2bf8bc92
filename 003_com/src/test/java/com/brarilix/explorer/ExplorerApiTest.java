package com.brarilix.explorer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.mockAuthentication;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.springSecurity;

import com.brarilix.suite.SuiteApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Flux;

/**
 * The explorer's jobs by HTTP on the suite, against the device stand-in. Runs only inside the
 * namespace that stubs/netns-run.sh makes (it sets DEVICESIM_JSON and DEVICESIM_INTERFACE). There is
 * never a license: the requests get the module authorities from Spring Security's test support.
 */
@SpringBootTest(classes = SuiteApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EnabledIfEnvironmentVariable(named = "DEVICESIM_JSON", matches = ".+")
class ExplorerApiTest {

    static final String API = "/api/v1/explorer";
    static final String NIF = System.getenv("DEVICESIM_INTERFACE");
    /** an interface of the namespace without devices */
    static final String EMPTY_NIF = "x0";
    static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    WebTestClient httpClient;

    @Autowired
    ApplicationContext context;

    WebTestClient client;

    @BeforeAll
    static void addEmptyInterface() throws Exception {
        ip("link add " + EMPTY_NIF + " type veth peer name x1");
        ip("addr add 10.98.0.1/24 brd + dev " + EMPTY_NIF);
        ip("link set x1 up");
        ip("link set " + EMPTY_NIF + " up");
    }

    @AfterAll
    static void removeEmptyInterface() throws Exception {
        ip("link del " + EMPTY_NIF);
    }

    @BeforeEach
    void authorize() {
        client = WebTestClient.bindToApplicationContext(context).apply(springSecurity()).configureClient()
                .responseTimeout(Duration.ofSeconds(60)).build()
                .mutateWith(mockAuthentication(new TestingAuthenticationToken("test", null,
                        "MODULE_DISCOVERY", "MODULE_CONFIGURATION", "MODULE_TOPOLOGY_DISCOVERY", "MODULE_TEMPLATE")));
    }

    @Test
    void networkInterfacesAreListedUpdatedAndSelected() {
        httpClient.get().uri(API + "/network-interfaces").exchange().expectStatus().isForbidden();

        assertThat(names(get("/network-interfaces"))).contains(NIF, EMPTY_NIF);
        assertThat(names(post("/network-interfaces/update", null))).contains(NIF, EMPTY_NIF);

        select(EMPTY_NIF);
        assertThat(names(get("/network-interfaces"), n -> n.get("selected").asBoolean())).containsExactly(EMPTY_NIF);
        select(NIF);
        assertThat(names(get("/network-interfaces"), n -> n.get("selected").asBoolean())).containsExactly(NIF);
    }

    @Test
    void eventsStartWithAHeartbeatThenTellTheNotifications() throws Exception {
        select(NIF);
        var events = stream(client.get().uri(API + "/events")).take(2).collectList().toFuture();
        Thread.sleep(500);
        ip("link set " + NIF + " down");
        try {
            post("/network-interfaces/update", null);
        } finally {
            ip("link set " + NIF + " up");
        }
        List<JsonNode> received = events.get(10, TimeUnit.SECONDS);
        assertThat(received.get(0).get("type").asText()).isEqualTo("HEARTBEAT");
        assertThat(received.get(1).get("type").asText()).isEqualTo("NETWORK_INTERFACE_REMOVED");
        assertThat(received.get(1).get("details").get(0).asText()).isEqualTo(NIF);
        post("/network-interfaces/update", null);
        select(NIF);
    }

    @Test
    void discoveryStreamsEverySimulatedDeviceAndAnEmptyInterfaceIsNotified() throws Exception {
        select(NIF);
        System.err.println("DBG " + get("/network-interfaces"));
        System.err.println("DBG " + client.post().uri(API + "/discover/start").accept(MediaType.TEXT_EVENT_STREAM).exchange().returnResult(String.class).getResponseBody().collectList().block());
        List<JsonNode> found = stream(client.post().uri(API + "/discover/start")).collectList().block(Duration.ofSeconds(60));
        assertThat(found).extracting(d -> d.get("macAddress").asText())
                .containsExactlyInAnyOrderElementsOf(macs(simulated()));
        assertThat(found).filteredOn(d -> d.get("classification").asText().equals("PROSOFT"))
                .extracting(d -> d.get("ipv4").get("address").asText())
                .containsExactly(addresses(simulated(), d -> d.path("prosoft").asBoolean()).toArray(String[]::new));

        select(EMPTY_NIF);
        var events = stream(client.get().uri(API + "/events"))
                .filter(n -> n.get("type").asText().equals("EMPTY_SCAN_RESULT_FOR_NETWORK_INTERFACE"))
                .next().toFuture();
        try {
            assertThat(stream(client.post().uri(API + "/discover/start")).collectList().block(Duration.ofSeconds(60))).isEmpty();
        } finally {
            select(NIF);
        }
        assertThat(events.get(10, TimeUnit.SECONDS).get("details").toString()).contains(EMPTY_NIF);
    }

    static void ip(String args) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(("ip " + args).split(" ")).inheritIO().start();
        assertThat(p.waitFor()).as("ip " + args).isZero();
    }

    /** selects the one interface and deselects every other */
    void select(String name) {
        List<Map<String, Object>> selection = new ArrayList<>();
        get("/network-interfaces").forEach(n -> selection.add(Map.of("name", n.get("name").asText(),
                "selected", n.get("name").asText().equals(name))));
        client.put().uri(API + "/network-interfaces/select").bodyValue(selection).exchange().expectStatus().isOk();
    }

    JsonNode get(String path) {
        return client.get().uri(API + path).exchange().expectStatus().isOk()
                .expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    JsonNode post(String path, Object body) {
        var spec = client.post().uri(API + path);
        return (body == null ? spec.exchange() : spec.bodyValue(body).exchange()).expectStatus().isOk()
                .expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    Flux<JsonNode> stream(WebTestClient.RequestHeadersSpec<?> request) {
        return request.accept(MediaType.TEXT_EVENT_STREAM).exchange().expectStatus().isOk()
                .returnResult(JsonNode.class).getResponseBody();
    }

    static List<String> names(JsonNode list) {
        return names(list, n -> true);
    }

    static List<String> names(JsonNode list, Predicate<JsonNode> filter) {
        return StreamSupport.stream(list.spliterator(), false).filter(filter).map(n -> n.get("name").asText()).toList();
    }

    static List<String> macs(JsonNode devices) {
        return StreamSupport.stream(devices.spliterator(), false).map(d -> d.get("mac").asText()).toList();
    }

    static List<String> addresses(JsonNode devices, Predicate<JsonNode> filter) {
        return StreamSupport.stream(devices.spliterator(), false).filter(filter).map(d -> d.get("address").asText()).toList();
    }

    static JsonNode simulated() throws IOException {
        return JSON.readTree(new File(System.getenv("DEVICESIM_JSON"))).get("devices");
    }
}
