/*
 * Drives the explorer's HTTP API end to end against the simulated devices listed in the
 * DEVICESIM_JSON file: interface listing and selection, the event stream, discovery and the device
 * inventory. The whole suite boots on a random port, and the context is discarded afterwards so
 * its state does not carry into other test classes. A veth pair with an address but no devices is
 * created before all tests and removed after them, which gives an interface whose scan finds
 * nothing. Tests that change the selection put NIF back in a finally block, because the other
 * tests expect it to be selected.
 */
package com.brarilix.explorer;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.suite.SuiteApplication;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Interfaces, events, discovery and the device list by HTTP on the suite, against the device
 * stand-in.
 */
@SpringBootTest(classes = SuiteApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EnabledIfEnvironmentVariable(named = "DEVICESIM_JSON", matches = ".+")
@DirtiesContext
class ExplorerApiTest extends ExplorerTestSupport {

    /** an interface of the namespace without devices */
    static final String EMPTY_NIF = "x0";

    /**
     * Creates a veth pair where x0 has its own subnet and x1 is only the peer, then brings both up
     * so the explorer lists x0 as a usable interface. Each ip call asserts exit code zero, so a
     * failure here stops the class before any test runs, for example when x0 is left over from an
     * aborted run.
     */
    @BeforeAll
    static void addEmptyInterface() throws Exception {
        ip("link add " + EMPTY_NIF + " type veth peer name x1");
        ip("addr add 10.98.0.1/24 brd + dev " + EMPTY_NIF);
        ip("link set x1 up");
        ip("link set " + EMPTY_NIF + " up");
    }

    @AfterAll
    static void removeEmptyInterface() throws Exception {
        // Deleting one end of a veth pair also removes its peer, so x1 needs no separate deletion.
        ip("link del " + EMPTY_NIF);
    }

    @Test
    void networkInterfacesAreListedUpdatedAndSelected() {
        // httpClient carries no mock authentication, so the API answers 403. This shows that the
        // authorities added in authorize() are what let the other calls through.
        httpClient.get().uri(API + "/network-interfaces").exchange().expectStatus().isForbidden();

        assertThat(names(get("/network-interfaces"))).contains(NIF, EMPTY_NIF);
        // The update endpoint rescans the host's interfaces and returns the new list, which must
        // still hold both interfaces.
        assertThat(names(post("/network-interfaces/update", null))).contains(NIF, EMPTY_NIF);

        select(EMPTY_NIF);
        // Exactly one interface may report selected, because select sends false for every other
        // name.
        assertThat(names(get("/network-interfaces"), n -> n.get("selected").asBoolean())).containsExactly(EMPTY_NIF);
        select(NIF);
        assertThat(names(get("/network-interfaces"), n -> n.get("selected").asBoolean())).containsExactly(NIF);
    }

    @Test
    void eventsStartWithAHeartbeatThenTellTheNotifications() throws Exception {
        // A throwaway veth pair, so that removing it produces a NETWORK_INTERFACE_REMOVED event.
        ip("link add y0 type veth peer name y1");
        ip("addr add 10.97.0.1/24 brd + dev y0");
        ip("link set y1 up");
        ip("link set y0 up");
        try {
            // The explorer knows y0 only after an update, and select can choose only names that
            // are in the list.
            assertThat(names(post("/network-interfaces/update", null))).contains("y0");
            select("y0");
            // The stream is subscribed through toFuture before the link is deleted. takeUntil
            // completes it on the removal event and keeps that event as the last element.
            var events = stream(client.get().uri(API + "/events"))
                    .takeUntil(n -> n.get("type").asText().equals("NETWORK_INTERFACE_REMOVED")).collectList().toFuture();
            // Gives the subscription time to be in place on the server before the change it must
            // see.
            Thread.sleep(500);
            ip("link del y0");
            // The deleted link becomes an event only when the explorer rescans its interfaces.
            post("/network-interfaces/update", null);
            List<JsonNode> received = events.get(10, TimeUnit.SECONDS);
            // The first element must be the heartbeat the stream opens with, and the last must be
            // the removal event whose details name y0.
            assertThat(received.get(0).get("type").asText()).isEqualTo("HEARTBEAT");
            assertThat(received.getLast().get("details").get(0).asText()).isEqualTo("y0");
        } finally {
            select(NIF);
        }
    }

    @Test
    void discoveryStreamsEverySimulatedDeviceAndAnEmptyInterfaceIsNotified() throws Exception {
        select(NIF);
        // Discovery streams one element per found device and then completes. The 60 s block fails
        // the test if the scan does not finish.
        List<JsonNode> found = stream(client.post().uri(API + "/discover/start")).collectList().block(Duration.ofSeconds(60));
        // Simulated devices give their MAC as "mac", while API devices give it as "macAddress".
        assertThat(found).extracting(d -> d.get("macAddress").asText())
                .containsExactlyInAnyOrderElementsOf(macs(simulated()));
        // containsExactly makes the order of the classified devices match their order in the
        // simulated list.
        assertThat(found).filteredOn(d -> d.get("classification").asText().equals("PROSOFT"))
                .extracting(d -> d.get("ipv4").get("address").asText())
                .containsExactly(addresses(simulated(), d -> d.path("prosoft").asBoolean()).toArray(String[]::new));

        select(EMPTY_NIF);
        // Subscribed before the scan so the notification cannot be missed. next() completes on the
        // first matching event.
        var events = stream(client.get().uri(API + "/events"))
                .filter(n -> n.get("type").asText().equals("EMPTY_SCAN_RESULT_FOR_NETWORK_INTERFACE"))
                .next().toFuture();
        try {
            // A scan of the interface without devices must stream nothing.
            assertThat(stream(client.post().uri(API + "/discover/start")).collectList().block(Duration.ofSeconds(60))).isEmpty();
        } finally {
            select(NIF);
        }
        // Read only after NIF is selected again. The event arrived during the scan, so the 10 s
        // wait is just an upper bound.
        assertThat(events.get(10, TimeUnit.SECONDS).get("details").toString()).contains(EMPTY_NIF);
    }

    @Test
    void devicesAreListedReadReloadedPingedAndCleared() {
        // discover() reuses the devices found by earlier tests if the inventory already holds all
        // of them.
        JsonNode devices = discover();
        assertThat(devices).extracting(d -> d.get("macAddress").asText())
                .containsExactlyInAnyOrderElementsOf(macs(simulated()));
        JsonNode managed = byAddress(devices, "10.99.0.2");
        String id = managed.get("id").asText();

        assertThat(get("/devices/" + id).get("macAddress").asText()).isEqualTo(managed.get("macAddress").asText());
        // A POST with no body to the device path reloads it, and the id and system name must
        // survive the reload.
        JsonNode reloaded = post("/devices/" + id, null);
        assertThat(reloaded.get("id").asText()).isEqualTo(id);
        assertThat(reloaded.get("system").get("name").asText()).isEqualTo(managed.get("system").get("name").asText());

        JsonNode ping = post("/devices/" + id + "/ping", Map.of("timeout", 2000, "count", 1));
        assertThat(ping.get("alive").asBoolean()).isTrue();
        assertThat(ping.get("ipAddress").asText()).isEqualTo("10.99.0.2");

        // The clear endpoint is a GET. The inventory is empty afterwards, so the next discover()
        // scans again, since it compares list sizes.
        client.get().uri(API + "/devices/clear-device-list").exchange().expectStatus().isOk();
        assertThat(get("/devices")).isEmpty();
    }

    @Test
    void afterDiscoveryEachDeviceReachesTheStateItsCertificateProbeLeadsTo() {
        // Discovery starts the explorer's own probing, and await waits for each device to leave
        // the states that probing passes through.
        discover();
        for (JsonNode simulated : simulated()) {
            await(simulated.get("address").asText(), SETTLED);
        }
        JsonNode devices = get("/devices");
        for (JsonNode simulated : simulated()) {
            JsonNode device = byAddress(devices, simulated.get("address").asText());
            if (simulated.path("prosoft").asBoolean()) {
                // the module's eth1 entry names its https port; its web server answers 200, no management API
                assertThat(device.get("state").asText()).isEqualTo("READYP4");
                assertThat(device.get("certificate").get("type").asText()).isEqualTo("VALID");
                assertThat(device.get("webInterface").asText()).isEqualTo("https://" + simulated.get("address").asText() + ":443");
            } else {
                // the management endpoint (json_rpc, or mops_data on the older device) answers 401 over https
                assertThat(device.get("state").asText()).isEqualTo("NEED_TRUST");
                assertThat(device.get("certificate").get("type").asText()).isEqualTo("VALID");
                assertThat(device.get("webInterface").asText()).isEqualTo("https://" + simulated.get("address").asText());
            }
        }
    }
}
