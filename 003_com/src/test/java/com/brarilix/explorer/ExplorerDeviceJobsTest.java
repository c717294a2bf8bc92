/*
 * Runs the explorer's device jobs in a fixed order against simulated devices that keep their
 * changes, so each test starts from whatever the previous one left. Test 1 trusts certificates,
 * test 2 supplies passwords until devices reach READYP5, and later tests call ready() to return to
 * that state before changing basics, IP, discovery mode, signalling, saved configuration, CLI and
 * firmware. The simulated devices also keep their state between runs, so some steps accept the
 * outcome of either a first or a repeated run, such as NEED_FPC or NEED_ACCESS_PASSWORD for NEW.
 * Changed values are restored where later tests depend on them.
 */
package com.brarilix.explorer;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.suite.SuiteApplication;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;

/**
 * The explorer's device jobs from the REST call through the state machine, the function blocks and
 * the gateway to the device stand-in and back. The stand-in keeps what the jobs change, so
 * the order is fixed: trust first, as it needs devices nobody trusted yet.
 */
@SpringBootTest(classes = SuiteApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EnabledIfEnvironmentVariable(named = "DEVICESIM_JSON", matches = ".+")
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExplorerDeviceJobsTest extends ExplorerTestSupport {

    @Test
    @Order(1)
    void trustForOneDeviceAndForAllMovesDevicesInNeedOfTrustOn() {
        // All three devices must be settled in NEED_TRUST, so no certificate may have been
        // accepted for them yet in this context.
        discover();
        for (String address : List.of(CORE, OLD, NEW)) {
            assertThat(await(address, SETTLED).get("state").asText()).isEqualTo("NEED_TRUST");
        }
        // The global setting for trusting devices starts out false.
        assertThat(client.get().uri(API + "/management/trust-devices/get").exchange().expectStatus().isOk()
                .expectBody(Boolean.class).returnResult().getResponseBody()).isFalse();

        // Trusting the certificate of one device by id moves on only CORE.
        client.put().uri(API + "/devices/" + device(CORE).get("id").asText() + "/certificate").exchange()
                .expectStatus().isOk();
        // the default password is tried and refused
        assertThat(await(CORE, SETTLED).get("state").asText()).isEqualTo("NEED_ACCESS_PASSWORD");

        try {
            // With acceptSelfSignedCertificates set to true, the call trusts every device still in
            // NEED_TRUST and returns those devices. CORE is already past that state, so only OLD
            // and NEW come back.
            JsonNode trusted = post("/management/trust-devices", Map.of("acceptSelfSignedCertificates", true));
            assertThat(trusted).extracting(d -> d.get("ipv4").get("address").asText()).containsExactlyInAnyOrder(OLD, NEW);
            assertThat(client.get().uri(API + "/management/trust-devices/get").exchange().expectStatus().isOk()
                    .expectBody(Boolean.class).returnResult().getResponseBody()).isTrue();
            // it asks for its initial password to be changed, unless a run before changed it
            assertThat(await(NEW, SETTLED).get("state").asText()).isIn("NEED_FPC", "NEED_ACCESS_PASSWORD");
            assertThat(await(OLD, SETTLED).get("state").asText()).isEqualTo("NEED_ACCESS_PASSWORD");
        } finally {
            // Turned off again in finally so the following tests do not see automatic trust.
            post("/management/trust-devices", Map.of("acceptSelfSignedCertificates", false));
        }
    }

    @Test
    @Order(2)
    void initialPasswordAndAccessPasswordMakeTheDevicesReady() {
        // trusted() returns NEW after trust, and its state shows whether the initial-password job
        // is still possible.
        JsonNode fresh = trusted(NEW);
        if (fresh.get("state").asText().equals("NEED_FPC")) {
            post("/devices/" + fresh.get("id").asText() + "/configure/initial-password", Map.of("password", CHANGED_PASSWORD));
        } else {
            // a run before changed it already
            put("/devices/" + fresh.get("id").asText() + "/access-password", Map.of("password", CHANGED_PASSWORD));
        }
        // Both paths end in READYP5 once the device's data is loaded.
        JsonNode ready = await(NEW, inState("READYP5"));
        assertThat(ready.get("system").get("name").asText()).isEqualTo(sim(NEW).get("systemName").asText());
        // Only the type is checked, because the value depends on what earlier runs left unsaved.
        assertThat(ready.get("hasUnsavedChanges").isBoolean()).isTrue();

        String id = trusted(CORE).get("id").asText();
        // A wrong password makes the job fail, so CORE stays in NEED_ACCESS_PASSWORD and
        // lastAction records FAILED.
        put("/devices/" + id + "/access-password", Map.of("password", "wrong-password"));
        JsonNode refused = await(CORE, SETTLED);
        assertThat(refused.get("state").asText()).isEqualTo("NEED_ACCESS_PASSWORD");
        assertThat(refused.get("lastAction").get("result").asText()).isEqualTo("FAILED");

        // The real password from the simulated device list. Location, contact and secure boot
        // status are then compared with that list too.
        put("/devices/" + id + "/access-password", Map.of("password", sim(CORE).get("password").asText()));
        ready = await(CORE, inState("READYP5"));
        assertThat(ready.get("system").get("location").asText()).isEqualTo(sim(CORE).get("location").asText());
        assertThat(ready.get("system").get("contact").asText()).isEqualTo(sim(CORE).get("contact").asText());
        assertThat(ready.get("hasUnsavedChanges").asBoolean()).isFalse();
        assertThat(ready.get("secureBootStatus").asText()).isEqualTo(sim(CORE).get("secureBoot").asText());

        // the older switch is called at mops_data
        put("/devices/" + trusted(OLD).get("id").asText() + "/access-password", Map.of("password", sim(OLD).get("password").asText()));
        assertThat(await(OLD, inState("READYP5")).get("system").get("name").asText()).isEqualTo(sim(OLD).get("systemName").asText());
    }

    @Test
    @Order(3)
    void basicsIpAndHiDiscoveryModeAreChangedOnTheDevice() {
        // ready() brings CORE to READYP5 from whatever state the earlier tests left.
        String id = ready(CORE).get("id").asText();
        // The PATCH takes a nested system object. reload() then reads the values back from the
        // device itself.
        client.patch().uri(API + "/devices/" + id + "/configure/basics")
                .bodyValue(Map.of("system", Map.of("name", "core-renamed", "location", "rack 9", "contact", "noc")))
                .exchange().expectStatus().isOk();
        JsonNode system = reload(CORE).get("system");
        assertThat(List.of(system.get("name").asText(), system.get("location").asText(), system.get("contact").asText()))
                .containsExactly("core-renamed", "rack 9", "noc");

        // OLD's address is already taken, so the request is refused with 400 and a message saying
        // it is in use.
        client.put().uri(API + "/devices/" + id + "/configure/ip").bodyValue(Map.of("address", OLD, "prefix", 24, "gateway", "0.0.0.0"))
                .exchange().expectStatus().isBadRequest().expectBody().jsonPath("$.message").value(m -> assertThat(m.toString()).contains("already in use"));
        client.put().uri(API + "/devices/" + id + "/configure/ip").bodyValue(Map.of("address", "10.99.0.12", "prefix", 24, "gateway", "10.98.0.254"))
                .exchange().expectStatus().isBadRequest().expectBody().jsonPath("$.key").isEqualTo("error.gateway_not_in_range");

        String newId = ready(NEW).get("id").asText();
        try {
            put("/devices/" + newId + "/configure/ip", Map.of("address", "10.99.0.15", "prefix", 24, "gateway", "10.99.0.1"));
            assertThat(await("10.99.0.15", inState("READYP5")).get("ipv4").get("gateway").asText()).isEqualTo("10.99.0.1");
        } finally {
            // Restored in finally so later tests find NEW at its usual address with gateway
            // 0.0.0.0.
            put("/devices/" + newId + "/configure/ip", Map.of("address", NEW, "prefix", 24, "gateway", "0.0.0.0"));
        }
        // The id stays the same after the round trip, so the explorer keeps the same inventory
        // entry for NEW.
        assertThat(await(NEW, inState("READYP5")).get("id").asText()).isEqualTo(newId);

        // The PUT returns the updated device, and the reload confirms the value on the device.
        // READWRITE is then set back so later tests and runs start from it.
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
        // Each switch is checked twice: in the PUT's reply and after a reload from the device.
        assertThat(put("/devices/" + id + "/signal", Map.of("value", true)).get("signaling").asBoolean()).isTrue();
        assertThat(reload(CORE).get("signaling").asBoolean()).isTrue();
        assertThat(put("/devices/" + id + "/signal", Map.of("value", false)).get("signaling").asBoolean()).isFalse();
        assertThat(reload(CORE).get("signaling").asBoolean()).isFalse();
    }

    @Test
    @Order(5)
    void aChangeLeavesUnsavedChangesUntilTheConfigurationIsSaved() {
        String id = ready(CORE).get("id").asText();
        // These values differ from the ones test 3 set, so the PATCH really changes something. It
        // also leaves CORE named core-switch, the name ExplorerTopologyJobsTest expects from the
        // planner.
        client.patch().uri(API + "/devices/" + id + "/configure/basics")
                .bodyValue(Map.of("system", Map.of("name", "core-switch", "location", "rack 1", "contact", "ops")))
                .exchange().expectStatus().isOk();
        assertThat(get("/devices/" + id + "/save-config-status").get("hasUnsavedChanges").asBoolean()).isTrue();
        // Saving returns the status with hasUnsavedChanges false, and a separate status read
        // confirms it.
        assertThat(put("/devices/" + id + "/save-config", Map.of()).get("hasUnsavedChanges").asBoolean()).isFalse();
        assertThat(get("/devices/" + id + "/save-config-status").get("hasUnsavedChanges").asBoolean()).isFalse();
    }

    @Test
    @Order(6)
    void cliAndFirmwareAreUploadedAndTheRebootedDeviceIsReloaded() {
        String id = ready(NEW).get("id").asText();
        // Uploads a CLI file as multipart. Its command sets the contact, which is read back once
        // NEW is ready again.
        client.post().uri(API + "/devices/" + id + "/upload-cli-file").body(BodyInserters.fromMultipartData(
                        file("contact.cli", "system contact cli-team\n"))).exchange().expectStatus().isOk();
        assertThat(await(NEW, inState("READYP5")).get("system").get("contact").asText()).isEqualTo("cli-team");
        // The same job with the commands sent in a JSON body instead of a file.
        post("/devices/" + id + "/upload-cli-commands", Map.of("name", "location.cli", "commands", "system location lab 3\n"));
        assertThat(await(NEW, inState("READYP5")).get("system").get("location").asText()).isEqualTo("lab 3");

        // reboot=false only uploads the image, and the reboot is triggered separately below. The
        // reply carries the job as lastAction.
        JsonNode uploaded = client.post().uri(API + "/devices/" + id + "/upload-firmware?reboot=false")
                .body(BodyInserters.fromMultipartData(file("HiOS-2A-10.3.0 2026-01-01 10:00.bin", "image")))
                .exchange().expectStatus().isOk().expectBody(JsonNode.class).returnResult().getResponseBody();
        assertThat(uploaded.get("lastAction").get("userAction").asText()).isEqualTo("UPLOAD_FIRMWARE");

        // Triggering the reboot through a GET returns the device marked as waiting.
        assertThat(get("/devices/" + id + "/reboot").get("waiting").asBoolean()).isTrue();
        // the explorer looks for the device again a minute after the reboot, then reloads it
        Predicate<JsonNode> reloaded = d -> !d.get("waiting").asBoolean() && d.get("firmwareVersion").asText().equals("HiOS-2A-10.3.0");
        // Polls up to 120 times, once a second, until NEW is no longer waiting and reports the
        // version the uploaded file's name begins with.
        JsonNode back = device(NEW);
        for (int i = 0; i < 120 && !reloaded.test(back); i++) {
            sleep(1000);
            back = device(NEW);
        }
        // as() prints the last device read if the wait ran out.
        assertThat(reloaded.test(back)).as("%s", back).isTrue();
        await(NEW, inState("READYP5"));
    }

    /**
     * Builds a one-part multipart body under the name "file". The anonymous ByteArrayResource
     * overrides getFilename so the part carries a filename, which a plain ByteArrayResource does
     * not have.
     */
    static MultiValueMap<String, HttpEntity<?>> file(String name, String content) {
        MultipartBodyBuilder parts = new MultipartBodyBuilder();
        parts.part("file", new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        return parts.build();
    }
}
