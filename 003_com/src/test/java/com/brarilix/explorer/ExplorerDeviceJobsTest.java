package com.brarilix.explorer;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.suite.SuiteApplication;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The explorer's device jobs from the REST call through the state machine, the function blocks and
 * the gateway to the device stand-in and back (issue 8). The stand-in keeps what the jobs change, so
 * the order is fixed: trust first, as it needs devices nobody trusted yet.
 */
@SpringBootTest(classes = SuiteApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EnabledIfEnvironmentVariable(named = "DEVICESIM_JSON", matches = ".+")
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExplorerDeviceJobsTest extends ExplorerTestSupport {

    static final String CORE = "10.99.0.2";
    static final String OLD = "10.99.0.3";
    static final String NEW = "10.99.0.5";
    /** the password the initial password of the new switch is changed to */
    static final String CHANGED_PASSWORD = "Ch4nged-by-fpc";

    @Test
    @Order(1)
    void trustForOneDeviceAndForAllMovesDevicesInNeedOfTrustOn() {
        discover();
        for (String address : List.of(CORE, OLD, NEW)) {
            assertThat(await(address, SETTLED).get("state").asText()).isEqualTo("NEED_TRUST");
        }
        assertThat(client.get().uri(API + "/management/trust-devices/get").exchange().expectStatus().isOk()
                .expectBody(Boolean.class).returnResult().getResponseBody()).isFalse();

        client.put().uri(API + "/devices/" + device(CORE).get("id").asText() + "/certificate").exchange()
                .expectStatus().isOk();
        // the default password is tried and refused
        assertThat(await(CORE, SETTLED).get("state").asText()).isEqualTo("NEED_ACCESS_PASSWORD");

        try {
            JsonNode trusted = post("/management/trust-devices", Map.of("acceptSelfSignedCertificates", true));
            assertThat(trusted).extracting(d -> d.get("ipv4").get("address").asText()).containsExactlyInAnyOrder(OLD, NEW);
            assertThat(client.get().uri(API + "/management/trust-devices/get").exchange().expectStatus().isOk()
                    .expectBody(Boolean.class).returnResult().getResponseBody()).isTrue();
            assertThat(await(NEW, SETTLED).get("state").asText()).isEqualTo("NEED_FPC");
            assertThat(await(OLD, SETTLED).get("state").asText()).isEqualTo("NEED_ACCESS_PASSWORD");
        } finally {
            post("/management/trust-devices", Map.of("acceptSelfSignedCertificates", false));
        }
    }

    @Test
    @Order(2)
    void initialPasswordAndAccessPasswordMakeTheDevicesReady() {
        JsonNode fresh = trusted(NEW);
        if (fresh.get("state").asText().equals("NEED_FPC")) {
            post("/devices/" + fresh.get("id").asText() + "/configure/initial-password", Map.of("password", CHANGED_PASSWORD));
        } else {
            // a run before changed it already
            put("/devices/" + fresh.get("id").asText() + "/access-password", Map.of("password", CHANGED_PASSWORD));
        }
        JsonNode ready = await(NEW, inState("READYP5"));
        assertThat(ready.get("system").get("name").asText()).isEqualTo(sim(NEW).get("systemName").asText());
        assertThat(ready.get("hasUnsavedChanges").isBoolean()).isTrue();

        String id = trusted(CORE).get("id").asText();
        put("/devices/" + id + "/access-password", Map.of("password", "wrong-password"));
        JsonNode refused = await(CORE, SETTLED);
        assertThat(refused.get("state").asText()).isEqualTo("NEED_ACCESS_PASSWORD");
        assertThat(refused.get("lastAction").get("result").asText()).isEqualTo("FAILED");

        put("/devices/" + id + "/access-password", Map.of("password", sim(CORE).get("password").asText()));
        ready = await(CORE, inState("READYP5"));
        assertThat(ready.get("system").get("location").asText()).isEqualTo(sim(CORE).get("location").asText());
        assertThat(ready.get("system").get("contact").asText()).isEqualTo(sim(CORE).get("contact").asText());
        assertThat(ready.get("hasUnsavedChanges").asBoolean()).isFalse();
    }

    @Test
    @Order(3)
    void basicsIpAndHiDiscoveryModeAreChangedOnTheDevice() {
        String id = ready(CORE).get("id").asText();
        client.patch().uri(API + "/devices/" + id + "/configure/basics")
                .bodyValue(Map.of("system", Map.of("name", "core-renamed", "location", "rack 9", "contact", "noc")))
                .exchange().expectStatus().isOk();
        JsonNode system = reload(CORE).get("system");
        assertThat(List.of(system.get("name").asText(), system.get("location").asText(), system.get("contact").asText()))
                .containsExactly("core-renamed", "rack 9", "noc");

        client.put().uri(API + "/devices/" + id + "/configure/ip").bodyValue(Map.of("address", OLD, "prefix", 24, "gateway", "0.0.0.0"))
                .exchange().expectStatus().isBadRequest().expectBody().jsonPath("$.message").value(m -> assertThat(m.toString()).contains("already in use"));
        client.put().uri(API + "/devices/" + id + "/configure/ip").bodyValue(Map.of("address", "10.99.0.12", "prefix", 24, "gateway", "10.98.0.254"))
                .exchange().expectStatus().isBadRequest().expectBody().jsonPath("$.key").isEqualTo("error.gateway_not_in_range");

        String newId = ready(NEW).get("id").asText();
        try {
            put("/devices/" + newId + "/configure/ip", Map.of("address", "10.99.0.15", "prefix", 24, "gateway", "10.99.0.1"));
            // the device answers before it moves: the first probe of its new address may find https
            // closed and fall back to http, and then it asks for trust again
            for (int i = 0; i < 30; i++) { JsonNode d = get("/devices/" + newId); System.err.println("DBG " + d.get("ipv4") + " " + d.get("state") + " " + d.get("certificate") + " " + d.get("lastAction")); sleep(500); }
            ready("10.99.0.15");
            assertThat(reload("10.99.0.15").get("ipv4").get("gateway").asText()).isEqualTo("10.99.0.1");
        } finally {
            put("/devices/" + newId + "/configure/ip", Map.of("address", NEW, "prefix", 24, "gateway", "0.0.0.0"));
            ready(NEW);
        }

        assertThat(put("/devices/" + id + "/configure/hidiscovery-mode", Map.of("value", "READONLY")).get("hiDiscoveryMode").asText())
                .isEqualTo("READONLY");
        assertThat(reload(CORE).get("hiDiscoveryMode").asText()).isEqualTo("READONLY");
        put("/devices/" + id + "/configure/hidiscovery-mode", Map.of("value", "READWRITE"));
        assertThat(reload(CORE).get("hiDiscoveryMode").asText()).isEqualTo("READWRITE");
    }

    @Test
    @Order(4)
    void signalingIsSwitchedOnAndOff() {
        String id = ready(CORE).get("id").asText();
        assertThat(put("/devices/" + id + "/signal", Map.of("value", true)).get("signaling").asBoolean()).isTrue();
        assertThat(reload(CORE).get("signaling").asBoolean()).isTrue();
        assertThat(put("/devices/" + id + "/signal", Map.of("value", false)).get("signaling").asBoolean()).isFalse();
        assertThat(reload(CORE).get("signaling").asBoolean()).isFalse();
    }

    @Test
    @Order(5)
    void aChangeLeavesUnsavedChangesUntilTheConfigurationIsSaved() {
        String id = ready(CORE).get("id").asText();
        client.patch().uri(API + "/devices/" + id + "/configure/basics")
                .bodyValue(Map.of("system", Map.of("name", "core-switch", "location", "rack 1", "contact", "ops")))
                .exchange().expectStatus().isOk();
        assertThat(get("/devices/" + id + "/save-config-status").get("hasUnsavedChanges").asBoolean()).isTrue();
        assertThat(put("/devices/" + id + "/save-config", Map.of()).get("hasUnsavedChanges").asBoolean()).isFalse();
        assertThat(get("/devices/" + id + "/save-config-status").get("hasUnsavedChanges").asBoolean()).isFalse();
    }

    /** discovers the device and trusts its certificate; the device is then settled */
    JsonNode trusted(String address) {
        discover();
        JsonNode device = await(address, SETTLED);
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
        if (device.get("state").asText().equals("NEED_FPC")) {
            post("/devices/" + id + "/configure/initial-password", Map.of("password", CHANGED_PASSWORD));
        } else if (device.get("state").asText().equals("NEED_ACCESS_PASSWORD")) {
            String password = sim(address).get("password").asText();
            put("/devices/" + id + "/access-password", Map.of("password", password.equals("private") ? CHANGED_PASSWORD : password));
        }
        return await(address, inState("READYP5", "READYP4"));
    }

    /** reloads the device from the stand-in and waits until it is ready again */
    JsonNode reload(String address) {
        post("/devices/" + device(address).get("id").asText(), null);
        return await(address, inState("READYP5", "READYP4"));
    }

    JsonNode put(String path, Object body) {
        return client.put().uri(API + path).bodyValue(body).exchange().expectStatus().isOk()
                .expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    static JsonNode sim(String address) {
        return StreamSupport.stream(simulated().spliterator(), false)
                .filter(d -> d.get("address").asText().equals(address)).findFirst().orElseThrow();
    }
}
