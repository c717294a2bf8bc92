/*
 * Base for the explorer tests. It builds an authenticated client before each test, wraps GET,
 * POST, PUT and event-stream calls that expect 200, reads the simulated devices from
 * DEVICESIM_JSON, and polls devices through discovery, trust and password to READYP5. The helpers
 * build on each other: ready() calls trusted(), which calls discover() and await(), and await()
 * rereads the whole device list each time. Devices are always found by IPv4 address, and their id
 * is taken from the entry found.
 */
package com.brarilix.explorer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.mockAuthentication;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.springSecurity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Flux;

/**
 * What the explorer's tests against the device stand-in share. They run only inside the namespace
 * that stubs/netns-run.sh makes (it sets DEVICESIM_JSON and DEVICESIM_INTERFACE). There is never a
 * license: the requests get the module authorities from Spring Security's test support.
 */
abstract class ExplorerTestSupport {

    /**
     * The prefix WebConfig gives the explorer's controllers.
     */
    static final String API = "/api/v1/explorer";
    static final String NIF = System.getenv("DEVICESIM_INTERFACE");
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Addresses of simulated devices the tests refer to. Each must appear in the JSON file,
     * because sim() and byAddress() throw when no device has the address.
     */
    static final String CORE = "10.99.0.2";
    static final String OLD = "10.99.0.3";
    static final String NEW = "10.99.0.5";
    /** the password the initial password of the new switch is changed to */
    static final String CHANGED_PASSWORD = "Ch4nged-by-fpc";

    /**
     * The context's client without mock authentication, used only to see a request refused.
     */
    @Autowired
    WebTestClient httpClient;

    @Autowired
    ApplicationContext context;

    /**
     * Rebuilt before each test by authorize().
     */
    WebTestClient client;

    @BeforeEach
    void authorize() {
        // Binds to the application context with Spring Security applied and raises the response
        // timeout to 90 s for long scans and streams. It then adds a mock authentication carrying
        // the four module authorities.
        client = WebTestClient.bindToApplicationContext(context).apply(springSecurity()).configureClient()
                .responseTimeout(Duration.ofSeconds(90)).build()
                .mutateWith(mockAuthentication(new TestingAuthenticationToken("test", null,
                        "MODULE_DISCOVERY", "MODULE_CONFIGURATION", "MODULE_TOPOLOGY_DISCOVERY", "MODULE_TEMPLATE")));
    }

    static void ip(String args) throws IOException, InterruptedException {
        // The command is split on single spaces, so no argument may contain a space. inheritIO
        // puts ip's output in the test log, and a non-zero exit fails with the command as the
        // message.
        Process p = new ProcessBuilder(("ip " + args).split(" ")).inheritIO().start();
        assertThat(p.waitFor()).as("ip " + args).isZero();
    }

    /** selects the one interface and deselects every other */
    void select(String name) {
        // The body lists every interface the explorer knows, with selected true only for the given
        // name. A name not in the list leaves none selected.
        List<Map<String, Object>> selection = new ArrayList<>();
        get("/network-interfaces").forEach(n -> selection.add(Map.of("name", n.get("name").asText(),
                "selected", n.get("name").asText().equals(name))));
        client.put().uri(API + "/network-interfaces/select").bodyValue(selection).exchange().expectStatus().isOk();
    }

    /** discovers the simulated devices unless the inventory has them */
    JsonNode discover() {
        // Scans only when fewer devices are listed than are simulated, for example after the list
        // is cleared. The scan runs on NIF and blockLast waits up to 60 s for it to finish.
        if (get("/devices").size() < simulated().size()) {
            select(NIF);
            stream(client.post().uri(API + "/discover/start")).blockLast(Duration.ofSeconds(60));
        }
        return get("/devices");
    }

    JsonNode get(String path) {
        return client.get().uri(API + path).exchange().expectStatus().isOk()
                .expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    JsonNode post(String path, Object body) {
        var spec = client.post().uri(API + path);
        // A null body sends the POST with no body at all.
        return (body == null ? spec.exchange() : spec.bodyValue(body).exchange()).expectStatus().isOk()
                .expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    Flux<JsonNode> stream(WebTestClient.RequestHeadersSpec<?> request) {
        // Asks for server-sent events and decodes each event's data as JSON. The Flux ends only
        // when the server closes the stream.
        return request.accept(MediaType.TEXT_EVENT_STREAM).exchange().expectStatus().isOk()
                .returnResult(JsonNode.class).getResponseBody();
    }

    static List<String> names(JsonNode list) {
        return names(list, n -> true);
    }

    static List<String> names(JsonNode list, Predicate<JsonNode> filter) {
        return StreamSupport.stream(list.spliterator(), false).filter(filter).map(n -> n.get("name").asText()).toList();
    }

    /**
     * These use the field names of the simulated file, "mac" and "address", not those of the API's
     * devices.
     */
    static List<String> macs(JsonNode devices) {
        return StreamSupport.stream(devices.spliterator(), false).map(d -> d.get("mac").asText()).toList();
    }

    static List<String> addresses(JsonNode devices, Predicate<JsonNode> filter) {
        return StreamSupport.stream(devices.spliterator(), false).filter(filter).map(d -> d.get("address").asText()).toList();
    }

    static JsonNode simulated() {
        // The file is read again on every call. An IO error becomes unchecked so the method works
        // inside lambdas and static conditions.
        try {
            return JSON.readTree(new File(System.getenv("DEVICESIM_JSON"))).get("devices");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** the device at that address, as the explorer has it now */
    JsonNode device(String address) {
        return byAddress(get("/devices"), address);
    }

    /** waits up to 30 s until the device at that address fulfils the condition */
    JsonNode await(String address, Predicate<JsonNode> condition) {
        // Reads the list up to 61 times, 500 ms apart. byAddress throws when the device is not
        // listed yet, so a missing device fails at once instead of being waited for.
        JsonNode device = device(address);
        for (int i = 0; i < 60 && !condition.test(device); i++) {
            sleep(500);
            device = device(address);
        }
        // The failure message shows the last device read.
        assertThat(condition.test(device)).as("%s", device).isTrue();
        return device;
    }

    static Predicate<JsonNode> inState(String... states) {
        // Matches when the device's state is any of the given names.
        return d -> List.of(states).contains(d.get("state").asText());
    }

    /** the device is past the states the explorer passes on its own */
    static final Predicate<JsonNode> SETTLED = inState("DISCOVERED", "COMMUNICATION_POSSIBLE", "TEST_PRIVATE",
            "HAS_PASSWORD").negate();

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** discovers the device and trusts its certificate; the device is then settled */
    JsonNode trusted(String address) {
        discover();
        JsonNode device = await(address, SETTLED);
        // Only NEED_TRUST is moved on. Afterwards the wait needs a state past NEED_TRUST, since
        // SETTLED already holds there.
        if (device.get("state").asText().equals("NEED_TRUST")) {
            client.put().uri(API + "/devices/" + device.get("id").asText() + "/certificate").exchange().expectStatus().isOk();
            device = await(address, SETTLED.and(inState("NEED_TRUST").negate()));
        }
        return device;
    }

    /** the device is trusted and has its password: it is ready */
    JsonNode ready(String address) {
        JsonNode device = trusted(address);
        String id = device.get("id").asText();
        // NEED_FPC gets CHANGED_PASSWORD as the initial password. NEED_ACCESS_PASSWORD gets the
        // file's password, except when the file says "private", where CHANGED_PASSWORD is sent
        // instead. Any other state only waits, and fails after the polling limit if READYP5 never
        // comes.
        if (device.get("state").asText().equals("NEED_FPC")) {
            post("/devices/" + id + "/configure/initial-password", Map.of("password", CHANGED_PASSWORD));
        } else if (device.get("state").asText().equals("NEED_ACCESS_PASSWORD")) {
            String password = sim(address).get("password").asText();
            put("/devices/" + id + "/access-password", Map.of("password", password.equals("private") ? CHANGED_PASSWORD : password));
        }
        return await(address, inState("READYP5"));
    }

    /** reloads the device from the stand-in and waits until it is ready again */
    JsonNode reload(String address) {
        // A POST with no body to the device path reloads it from the device.
        post("/devices/" + device(address).get("id").asText(), null);
        return await(address, inState("READYP5"));
    }

    JsonNode put(String path, Object body) {
        return client.put().uri(API + path).bodyValue(body).exchange().expectStatus().isOk()
                .expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    static JsonNode sim(String address) {
        // Returns the first entry with that address and throws NoSuchElementException when there
        // is none.
        return StreamSupport.stream(simulated().spliterator(), false)
                .filter(d -> d.get("address").asText().equals(address)).findFirst().orElseThrow();
    }

    static JsonNode byAddress(JsonNode devices, String address) {
        // API devices hold their address under ipv4.address, unlike the simulated file's
        // "address".
        return StreamSupport.stream(devices.spliterator(), false)
                .filter(d -> d.get("ipv4").get("address").asText().equals(address)).findFirst().orElseThrow();
    }

}
