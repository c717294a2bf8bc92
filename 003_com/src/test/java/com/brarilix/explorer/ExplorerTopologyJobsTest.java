/*
 * Runs in a fixed order. First a batch job over two devices, then an LLDP topology run that is
 * canceled and then run in full, then an export to the planner, and finally the CLI the planner
 * generates, read back through the explorer. Test 2 needs CORE and NEW ready. Test 3 needs the
 * export from test 2 to have put core-switch, old-switch and new-switch into the planner. batch()
 * collects the results, which the batch endpoint streams one per unit.
 */
package com.brarilix.explorer;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.suite.SuiteApplication;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

import reactor.core.publisher.Flux;

/**
 * Batches, the LLDP topology with its export to the planner, and the planner's CLI for its devices,
 * against the device stand-in. The explorer calls the planner over HTTP on
 * server.port, so the port is fixed.
 */
@SpringBootTest(classes = SuiteApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = "server.port=18081")
@EnabledIfEnvironmentVariable(named = "DEVICESIM_JSON", matches = ".+")
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExplorerTopologyJobsTest extends ExplorerTestSupport {

    @Test
    @Order(1)
    void batchesGiveOneResultPerDevice() {
        // Only trusted, so CORE is at NEED_ACCESS_PASSWORD or later, where the initial-password
        // job cannot succeed.
        String core = trusted(CORE).get("id").asText();
        JsonNode fresh = trusted(NEW);
        String id = fresh.get("id").asText();
        // only the new switch can ask for its initial password, and only until a run changes it
        String freshResult = fresh.get("state").asText().equals("NEED_FPC") ? " SUCCESSFUL" : " FAILED";
        // Both units go in one batch. Each result carries the device id and a state, in no fixed
        // order.
        assertThat(batch("initial-password", Map.of("deviceId", core, "password", Map.of("password", CHANGED_PASSWORD)),
                Map.of("deviceId", id, "password", Map.of("password", CHANGED_PASSWORD))))
                .extracting(r -> r.get("id").asText() + " " + r.get("state").asText())
                .containsExactlyInAnyOrder(core + " FAILED", id + freshResult);

        ready(CORE);
        ready(NEW);
        try {
            assertThat(batch("ipv4", Map.of("deviceId", core, "ipv4", ipv4(CORE, "10.99.0.1")),
                    Map.of("deviceId", id, "ipv4", ipv4(CORE, "0.0.0.0"))))
                    .extracting(r -> r.get("id").asText() + " " + r.get("state").asText() + " " + r.get("errorKey").asText())
                    .containsExactlyInAnyOrder(core + " SUCCESSFUL null", id + " FAILED DUPLICATE_IPV4_ADDRESS");
            // The reload reads the gateway from the device, not from the batch result.
            assertThat(reload(CORE).get("ipv4").get("gateway").asText()).isEqualTo("10.99.0.1");
        } finally {
            // as it was, with nothing left unsaved
            batch("ipv4", Map.of("deviceId", core, "ipv4", ipv4(CORE, "0.0.0.0")));
            // Saving afterwards leaves CORE with no unsaved changes after the round trip.
            client.put().uri(API + "/devices/" + core + "/save-config").bodyValue(Map.of()).exchange().expectStatus().isOk();
        }
    }

    @Test
    @Order(2)
    void topologyOverLldpIsFoundCanceledAndExportedToThePlanner() throws Exception {
        String core = ready(CORE).get("id").asText();
        String fresh = ready(NEW).get("id").asText();
        // OLD is only looked up and not made ready. The assertions below expect it as a host that
        // is not a seed.
        String old = device(OLD).get("id").asText();

        // the new switch's answers are held back (frames to a MAC nobody has) until the run is canceled
        ip("neigh replace " + NEW + " lladdr 02:00:00:00:00:01 dev " + NIF + " nud permanent");
        // Declared outside the try so it can be collected after the neighbour entry is deleted.
        Flux<JsonNode> canceled;
        try {
            // The run starts and is canceled while NEW's replies are held back.
            canceled = stream(client.post().uri(API + "/topology/start"));
            client.post().uri(API + "/topology/cancel").exchange().expectStatus().isOk();
        } finally {
            // Done in finally so a failure never leaves NEW unreachable.
            ip("neigh del " + NEW + " dev " + NIF);
        }
        // a canceled run leaves out the hosts that only LLDP neighbours tell of
        assertThat(hostIds(canceled.collectList().block(Duration.ofSeconds(60)))).doesNotContain(old);
        // A second cancel, with no run in progress, answers with a 5xx status.
        client.post().uri(API + "/topology/cancel").exchange().expectStatus().is5xxServerError();

        // A full run. Its events together name CORE, NEW and OLD as hosts.
        List<JsonNode> events = stream(client.post().uri(API + "/topology/start")).collectList().block(Duration.ofSeconds(60));
        assertThat(hostIds(events)).contains(core, fresh, old);
        // The first element of the result stream is the finished topology.
        JsonNode result = stream(client.get().uri(API + "/topology/result")).blockFirst(Duration.ofSeconds(10));
        assertThat(result.get("hosts")).extracting(h -> h.get("deviceId").asText() + " " + h.get("seedHost").asBoolean())
                .contains(core + " true", fresh + " true", old + " false");
        // Each connection is reduced to its two ends by links() and compared as a set, so
        // direction does not matter: CORE port 1 with OLD port 2, and CORE port 2 with NEW port 1.
        assertThat(result.get("connections")).extracting(c -> links(c.get("connector1"), c.get("connector2")))
                .containsExactlyInAnyOrder(Set.of(core + " 1", old + " 2"), Set.of(core + " 2", fresh + " 1"));

        client.post().uri(API + "/topology/exportToPlanner").exchange().expectStatus().isOk();
        // The planner's view is at /api/v1/physical, because WebConfig maps the planner's
        // controllers without the explorer prefix.
        JsonNode planned = client.get().uri("/api/v1/physical").exchange().expectStatus().isOk()
                .expectBody(JsonNode.class).returnResult().getResponseBody();
        Map<String, String> names = new HashMap<>();
        // Maps node ids to names so edges can be compared by name. Each edge's two names are
        // sorted, so source and target order does not matter.
        planned.get("nodes").forEach(n -> names.put(n.get("id").asText(), n.get("name").asText()));
        assertThat(names).containsValues("core-switch", "old-switch", "new-switch");
        assertThat(planned.get("edges")).extracting(e -> Stream.of(e.get("source"), e.get("target"))
                        .map(n -> names.get(n.asText())).sorted().toList())
                .containsExactlyInAnyOrder(List.of("core-switch", "old-switch"), List.of("core-switch", "new-switch"));
    }

    @Test
    @Order(3)
    void plannedDevicesHaveTheCliThePlannerBuilds() {
        // Planned devices exist only after test 2 exported the topology.
        JsonNode planned = get("/planned-devices");
        assertThat(planned).extracting(d -> d.get("deviceName").asText() + " " + d.get("ipv4Address").asText())
                .contains("core-switch " + CORE, "old-switch " + OLD, "new-switch " + NEW);
        JsonNode core = StreamSupport.stream(planned.spliterator(), false)
                .filter(d -> d.get("ipv4Address").asText().equals(CORE)).findFirst().orElseThrow();
        // The CLI comes back as plain text for the planned device with CORE's address.
        String cli = client.get().uri(API + "/planned-devices/" + core.get("uuid").asText()).exchange()
                .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        // the address, the ports named after their LLDP neighbours and the system group
        assertThat(cli).contains("network parms " + CORE + " 255.255.255.0", "interface 1/1\nname \"1/1 - old-switch\"",
                "interface 1/2\nname \"1/2 - new-switch\"", "system name \"core-switch\"");
    }

    /** a connection as its two ends, "deviceId portNumber" (module 1) */
    static Set<String> links(JsonNode... connectors) {
        // The regex keeps only the port number of a description such as "Module: 1 Port: 2 ...",
        // which gives "2". A description that does not match is kept whole and will not equal an
        // expected end.
        return StreamSupport.stream(List.of(connectors).spliterator(), false)
                .map(c -> c.get("host").get("deviceId").asText() + " "
                        + c.get("port").get("lldpLocPortDesc").asText().replaceAll("Module: 1 Port: (\\d+) .*", "$1"))
                .collect(Collectors.toSet());
    }

    static List<String> hostIds(List<JsonNode> events) {
        // Flattens the hosts of all events into one list and keeps duplicates.
        return events.stream().flatMap(e -> StreamSupport.stream(e.get("hosts").spliterator(), false))
                .map(h -> h.get("deviceId").asText()).toList();
    }

    static Map<String, Object> ipv4(String address, String gateway) {
        // The prefix is always 24.
        return Map.of("address", address, "prefix", 24, "gateway", gateway);
    }

    @SafeVarargs
    final List<JsonNode> batch(String job, Map<String, Object>... units) {
        return stream(client.post().uri(API + "/batch/configure/" + job).bodyValue(Map.of("batchUnitDataList", List.of(units))))
                .collectList().block(Duration.ofSeconds(60));
    }
}
