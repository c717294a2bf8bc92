package com.brarilix.planner;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.suite.SuiteApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The planner's jobs by HTTP on the running suite. Each test starts from an empty project.
 */
@SpringBootTest(classes = SuiteApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PlannerJobsTest {

    @Autowired
    WebTestClient client;

    /** sw1, sw2, sw3 in a triangle, the endpoint pc hanging off sw3. */
    String sw1, sw2, sw3, pc;

    @BeforeEach
    void emptyProject() {
        call(HttpMethod.DELETE, "/project", null);
    }

    WebTestClient.ResponseSpec exchange(HttpMethod method, String uri, String body) {
        var spec = client.method(method).uri("/api/v1" + uri);
        return (body == null ? spec : spec.contentType(MediaType.APPLICATION_JSON).bodyValue(body)).exchange();
    }

    JsonNode call(HttpMethod method, String uri, String body) {
        return exchange(method, uri, body).expectStatus().isOk().expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    JsonNode get(String uri) {
        return call(HttpMethod.GET, uri, null);
    }

    JsonNode post(String uri, String body) {
        return call(HttpMethod.POST, uri, body);
    }

    JsonNode badRequest(HttpMethod method, String uri, String body) {
        return exchange(method, uri, body).expectStatus().isBadRequest().expectBody(JsonNode.class).returnResult()
                .getResponseBody();
    }

    static List<String> texts(JsonNode node, String field) {
        List<String> result = new ArrayList<>();
        node.forEach(n -> result.add(field == null ? n.asText() : n.path(field).asText()));
        return result;
    }

    JsonNode triangle() {
        JsonNode devices = post("/physical/device", """
                [{"name":"sw1","type":"SWITCH","system":{"location":"hall"}},{"name":"sw2","type":"SWITCH","system":{}},
                 {"name":"sw3","type":"SWITCH","system":{}},{"name":"pc","type":"ENDPOINT","system":{}}]""");
        sw1 = devices.get(0).get("id").asText();
        sw2 = devices.get(1).get("id").asText();
        sw3 = devices.get(2).get("id").asText();
        pc = devices.get(3).get("id").asText();
        return post("/physical/edge", """
                [{"source":"%1$s","target":"%2$s"},{"source":"%2$s","target":"%3$s"},{"source":"%3$s","target":"%1$s"},
                 {"source":"%3$s","target":"%4$s"}]""".formatted(sw1, sw2, sw3, pc));
    }

    String subnet() {
        return post("/subnet", """
                {"name":"office","vlanId":10,"members":{"%s":"1","%s":"2","%s":"3"},"properties":{"color":"red"},
                 "ipv4Data":{"networkAddress":"192.168.1.0","prefix":24,"gateway":{"id":"%1$s","address":"254"}}}"""
                .formatted(sw1, sw2, sw3)).get("id").asText();
    }

    @Test
    void topology() {
        JsonNode edges = triangle();
        assertThat(texts(edges, "sourcePort")).doesNotContainNull();
        String group = post("/physical/group", """
                {"name":"g1","devices":["%s","%s"]}""".formatted(sw2, sw3)).get("id").asText();
        post("/physical/device/" + sw1 + "/properties", "{\"physical.spare_ports\":2}");
        post("/physical/edge/" + edges.get(0).get("id").asText() + "/properties", "{\"physical.link_medium\":\"F\"}");

        JsonNode physical = get("/physical");
        assertThat(physical.get("nodes")).hasSize(4);
        assertThat(physical.get("edges")).hasSize(4);
        assertThat(texts(physical.get("groups"), "name")).containsExactlyInAnyOrder("g1", "hall");
        assertThat(get("/physical/group/" + group).get("devices")).hasSize(2);
        assertThat(get("/physical/device/" + sw2).at("/system/location").asText()).isEqualTo("g1");
        assertThat(get("/physical/device/" + sw1).at("/properties/physical.spare_ports").asInt()).isEqualTo(2);
        assertThat(get("/physical/edge/" + edges.get(0).get("id").asText()).at("/properties/physical.link_medium").asText())
                .isEqualTo("F");
        assertThat(get("/physical/connectivity").get("connected")).hasSize(1);

        // refused ports leave the stored ones as they were
        JsonNode edge = edges.get(0);
        int module = edge.at("/sourcePort/module").asInt();
        ((ObjectNode) edge.get("sourcePort")).put("module", 0);
        badRequest(HttpMethod.PUT, "/physical/device/" + sw1 + "/ports", "[" + edge + "]");
        assertThat(get("/physical/edge/" + edge.get("id").asText()).at("/sourcePort/module").asInt()).isEqualTo(module);

        JsonNode partial = post("/physical/partial", "[\"" + pc + "\"]");
        assertThat(texts(partial.get("nodes"), null)).containsExactlyInAnyOrder(sw3, pc);
        call(HttpMethod.DELETE, "/physical/partial", partial.toString());
        physical = get("/physical");
        assertThat(texts(physical.get("nodes"), "id")).containsExactlyInAnyOrder(sw1, sw2);
        assertThat(physical.get("edges")).hasSize(1);
    }

    @Test
    void subnets() {
        triangle();
        String id = subnet();

        JsonNode ip = get("/subnet/ip/" + id);
        assertThat(ip.get("defaultGateway").asText()).isEqualTo("192.168.1.254");
        assertThat(ip.at("/info/broadcastAddress").asText()).isEqualTo("192.168.1.255");
        assertThat(ip.get("members")).hasSize(3);
        JsonNode vlan = get("/subnet/vlan/" + id);
        assertThat(vlan.get("vlanId").asInt()).isEqualTo(10);
        assertThat(texts(vlan.get("members"), null)).containsExactlyInAnyOrder(sw1, sw2, sw3);
        assertThat(get("/subnet/members/" + sw2).get("id").asText()).isEqualTo(id);
        assertThat(get("/physical/device/" + sw2).at("/ipv4/address").asText()).isEqualTo("192.168.1.2");

        JsonNode validation = post("/subnet/validation", """
                {"name":"office","ipv4Data":{"networkAddress":"192.168.1.0","prefix":24},"members":{"%s":"1.1"}}"""
                .formatted(pc));
        assertThat(texts(validation, "key")).containsExactlyInAnyOrder("subnet.name.unique", "subnet.members.invalid-range");
        assertThat(badRequest(HttpMethod.POST, "/subnet", """
                {"name":"other","members":{"%s":"1"}}""".formatted(sw1)).get("key").asText()).isEqualTo("subnet.create.failed");

        assertThat(texts(get("/subnet/candidates/" + pc), "id")).containsExactly(id);
        assertThat(texts(post("/subnet/gateways/candidates", """
                {"name":"x","ipv4Data":{"networkAddress":"10.0.0.0","prefix":8},"members":{"%s":"2"}}""".formatted(sw2)), null))
                .containsExactlyInAnyOrder(sw1, sw2, sw3);
    }

    @Test
    void subnetGatewayWithoutAddress() {
        triangle();
        post("/subnet", """
                {"name":"office","vlanId":10,"members":{"%s":"1","%s":"2","%s":"3"},
                 "ipv4Data":{"networkAddress":"192.168.1.0","prefix":24,"gateway":{"id":"%1$s"}}}""".formatted(sw1, sw2, sw3));
        // the gateway device's own address is every member's gateway
        assertThat(get("/physical/device/" + sw2).at("/ipv4/gateway").asText()).isEqualTo("192.168.1.1");
    }

    @Test
    void redundancy() {
        triangle();
        JsonNode more = post("/physical/device", "[{\"name\":\"sw5\",\"type\":\"SWITCH\",\"system\":{}},"
                + "{\"name\":\"sw6\",\"type\":\"SWITCH\",\"system\":{}}]");
        String sw5 = more.get(0).get("id").asText();
        String sw6 = more.get(1).get("id").asText();
        JsonNode path = post("/physical/edge", """
                [{"source":"%s","target":"%s"},{"source":"%2$s","target":"%s"},{"source":"%3$s","target":"%s"}]"""
                .formatted(sw2, sw5, sw6, sw3));

        assertThat(texts(get("/redundancy/intervals"), "value")).contains("200ms");
        String ring = post("/redundancy", """
                {"type":"MRP","name":"ring1","vlanId":100,"manager":"%s","clients":["%s","%s"],"reconfigurationInterval":"200ms"}"""
                .formatted(sw1, sw2, sw3)).get("id").asText();
        JsonNode subRing = post("/redundancy", """
                {"type":"SUB_RING","name":"sub1","vlanId":101,"manager":"%s","redundantManager":"%s","baseRingId":"%s",
                 "clients":["%s","%s"],"connections":%s}""".formatted(sw2, sw3, ring, sw5, sw6, texts(path, "id").stream()
                .map(s -> "\"" + s + "\"").toList()));
        assertThat(subRing.get("type").asText()).isEqualTo("SUB_RING");

        assertThat(texts(get("/redundancy"), "type")).containsExactlyInAnyOrder("MRP", "SUB_RING");
        assertThat(get("/redundancy/" + ring).get("manager").asText()).isEqualTo(sw1);
        assertThat(texts(get("/redundancy/members/" + sw5), "name")).containsExactly("sub1");
        assertThat(texts(get("/redundancy/" + ring + "/subring"), "id")).containsExactly(subRing.get("id").asText());
        // the sub-ring's path must close over its connections
        assertThat(badRequest(HttpMethod.POST, "/redundancy", """
                {"type":"SUB_RING","name":"sub2","vlanId":102,"manager":"%s","redundantManager":"%s","baseRingId":"%s",
                 "clients":["%s"],"connections":[]}""".formatted(sw1, sw3, ring, pc)).get("key").asText())
                .isEqualTo("redundancy.create.failed");
    }

    @Test
    void images() {
        triangle();
        String id = post("/image", "{\"content\":\"data:image/png;base64,AAECAw==\",\"canBeEdited\":true}").get("id").asText();
        // the same picture again is not stored twice
        assertThat(post("/image", "{\"content\":\"AAECAw==\"}").get("id").asText()).isEqualTo(id);
        String other = post("/image", "{\"content\":\"CQoL\"}").get("id").asText();
        call(HttpMethod.PUT, "/image", "{\"id\":\"%s\",\"content\":\"BAUG\",\"canBeEdited\":false}".formatted(id));
        assertThat(get("/image/" + id).get("content").asText()).isEqualTo("BAUG");
        assertThat(badRequest(HttpMethod.POST, "/image", "{}").get("key").asText()).isEqualTo("image.content.missing");

        call(HttpMethod.PUT, "/physical/device", """
                [{"id":"%s","name":"pc","type":"ENDPOINT","image":"%s","system":{},"properties":{}}]""".formatted(pc, id));
        exchange(HttpMethod.DELETE, "/image/" + id, null).expectStatus().isOk();
        exchange(HttpMethod.DELETE, "/image/" + other, null).expectStatus().isOk();
        assertThat(get("/image/" + id).get("id").asText()).isEqualTo(id);
        assertThat(get("/image/" + other).isNull()).isTrue();
    }

    @Test
    void cliTemplatesAndStacks() {
        triangle();
        assertThat(texts(get("/template/type"), "id")).containsExactly("HIOS_CLI");
        String template = post("/template", """
                {"name":"base","type":"HIOS_CLI","content":"snmp-server location lab"}""").get("id").asText();
        assertThat(badRequest(HttpMethod.POST, "/template", "{\"name\":\"base\",\"content\":\"x\"}").get("message").asText())
                .isEqualTo("template.unique-name-constraint");
        assertThat(badRequest(HttpMethod.POST, "/template", "{\"name\":\" \"}").get("message").asText())
                .isEqualTo("error.validation.templateDto");

        String stack = post("/stack", """
                {"name":"s1","templates":["%s"],"members":["%s"]}""".formatted(template, sw1)).get("id").asText();
        call(HttpMethod.PATCH, "/stack/" + stack + "/members", "[\"" + sw2 + "\"]");
        assertThat(get("/stack/members/" + sw2).get("id").asText()).isEqualTo(stack);
        call(HttpMethod.PUT, "/template/device-cli", "{\"id\":\"%s\",\"content\":\"hostname one\",\"type\":\"HIOS_CLI\"}"
                .formatted(sw1));
        assertThat(get("/template/device-cli/" + sw1).get("content").asText()).isEqualTo("hostname one");
        // a template in use stays
        assertThat(badRequest(HttpMethod.DELETE, "/template/" + template, null).get("message").asText())
                .isEqualTo("template.used-in-stack");

        JsonNode config = post("/project/config/commands/cli", "[\"" + sw1 + "\",\"" + sw3 + "\"]");
        assertThat(config.at("/" + sw1 + "/content").asText()).contains("snmp-server location lab", "hostname one");
        assertThat(config.at("/" + sw3 + "/content").asText()).doesNotContain("snmp-server location lab");

        // a stack renamed with new members holds them alone
        call(HttpMethod.PUT, "/stack", """
                {"id":"%s","name":"s2","templates":["%s"],"members":["%s"]}""".formatted(stack, template, sw3));
        assertThat(badRequest(HttpMethod.POST, "/stack", "{\"name\":\"s3\",\"members\":[\"%s\"]}".formatted(sw3))
                .get("key").asText()).isEqualTo("template-stack.members.already-mapped");
    }

    @Test
    void projectExportAndImport() {
        triangle();
        post("/image", "{\"content\":\"AAECAw==\"}");
        String content = exchange(HttpMethod.POST, "/project", "{\"password\":\"secret12\"}").expectStatus().isOk()
                .expectBody(String.class).returnResult().getResponseBody();

        assertThat(badRequest(HttpMethod.PUT, "/project", "{\"content\":\"%s\",\"password\":\"wrong\"}".formatted(content))
                .get("key").asText()).isEqualTo("error.encryption");
        assertThat(call(HttpMethod.DELETE, "/project", null).at("/topology/nodes")).isEmpty();
        assertThat(get("/physical").get("nodes")).isEmpty();

        JsonNode project = call(HttpMethod.PUT, "/project", "{\"content\":\"%s\",\"password\":\"secret12\"}".formatted(content));
        assertThat(project.get("version").asInt()).isEqualTo(3);
        assertThat(texts(get("/physical").get("nodes"), "id")).containsExactlyInAnyOrder(sw1, sw2, sw3, pc);
        assertThat(get("/physical").get("edges")).hasSize(4);
        assertThat(texts(get("/physical").get("groups"), "name")).containsExactly("hall");
        assertThat(project.at("/imageLayer/images/0/content").asText()).isEqualTo("AAECAw==");
    }

    @Test
    void deviceConfiguration() throws IOException {
        triangle();
        subnet();
        JsonNode config = post("/project/config/commands/cli", null);
        assertThat(config).hasSize(3);
        assertThat(config.at("/" + sw1 + "/ipV4Address").asText()).isEqualTo("192.168.1.1");
        assertThat(config.at("/" + sw1 + "/content").asText()).contains("network parms 192.168.1.1 255.255.255.0 192.168.1.254",
                "vlan add 10");

        assertThat(zipEntries("aca", "[\"" + sw2 + "\"]")).containsExactly(config.at("/" + sw2 + "/name").asText() + "/",
                config.at("/" + sw2 + "/name").asText() + "/startup.txt",
                config.at("/" + sw2 + "/name").asText() + "/" + config.at("/" + sw2 + "/name").asText() + ".cli");
        assertThat(zipEntries("cli", null)).hasSize(3).allMatch(name -> name.endsWith(".cli"));

        call(HttpMethod.DELETE, "/subnet/members", "[\"" + sw3 + "\"]");
        JsonNode validation = post("/project/config/validate", null);
        assertThat(validation.has(sw1)).isFalse();
        assertThat(texts(validation.get(sw3), null)).containsExactly("ipv4.settings.missing");
    }

    List<String> zipEntries(String format, String devices) throws IOException {
        byte[] zip = exchange(HttpMethod.POST, "/project/config/zip/" + format, devices).expectStatus().isOk()
                .expectHeader().contentType("application/zip").expectBody(byte[].class).returnResult().getResponseBody();
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    void importTopologyV0() {
        exchange(HttpMethod.POST, "/physical/import", """
                {"schemaVersion":0,"meta":{"exportedFrom":"x","exportedAt":"2026-01-02T03:04:05.000+00:00","exportedBy":"x","label":"lab"},
                 "content":{"inventory":{"nodes":[
                  {"id":"11111111-1111-1111-1111-111111111111","systemName":"alpha","systemLocation":"hall","serialNumber":"S1",
                   "ipV4Addresses":[{"ipv4Address":"10.1.0.1","ipv4Prefix":24}],
                   "interfaces":[{"id":"a1","interfaceProperties":{"maxSpeed":100,"medium":"C","module":1,"portNumber":1}}]},
                  {"id":"22222222-2222-2222-2222-222222222222","systemName":"beta-with-a-long-name","systemLocation":"hall",
                   "ipV4Addresses":[{"ipv4Address":"10.1.0.2","ipv4Prefix":24}],
                   "interfaces":[{"id":"b1","interfaceProperties":{"maxSpeed":100,"medium":"C","module":1,"portNumber":1}},
                                 {"id":"b2","interfaceProperties":{"maxSpeed":1000,"medium":"F","module":2,"portNumber":3}}]},
                  {"id":"33333333-3333-3333-3333-333333333333","systemName":"gamma",
                   "ipV4Addresses":[{"ipv4Address":"10.2.0.3","ipv4Prefix":16}],
                   "interfaces":[{"id":"c1","interfaceProperties":{"maxSpeed":1000,"medium":"F","module":1,"portNumber":5}}]}]},
                 "topology":{"links":[
                  {"id":"44444444-4444-4444-4444-444444444444","sourceNodeId":"11111111-1111-1111-1111-111111111111",
                   "sourceInterfaceId":"a1","targetNodeId":"22222222-2222-2222-2222-222222222222","targetInterfaceId":"b1"},
                  {"id":"55555555-5555-5555-5555-555555555555","sourceNodeId":"22222222-2222-2222-2222-222222222222",
                   "sourceInterfaceId":"b2","targetNodeId":"33333333-3333-3333-3333-333333333333","targetInterfaceId":"c1"}]}}}""")
                .expectStatus().isOk();

        JsonNode physical = get("/physical");
        assertThat(texts(physical.get("nodes"), "name")).containsExactlyInAnyOrder("alpha", "beta-with-a-lon", "gamma");
        assertThat(physical.get("edges")).hasSize(2);
        JsonNode edge = get("/physical/edge/55555555-5555-5555-5555-555555555555");
        assertThat(edge.at("/sourcePort/identifier").asText()).isEqualTo("2/3");
        assertThat(edge.at("/properties/physical.link_medium").asText()).isEqualTo("F");
        assertThat(texts(physical.get("groups"), "name")).containsExactlyInAnyOrder("hall", "n/a");

        assertThat(texts(get("/subnet"), "name")).containsExactlyInAnyOrder("10.1.0.0/24", "10.2.0.0/16");
        // every member of a shared subnet gets its address, not only the first one
        assertThat(get("/physical/device/11111111-1111-1111-1111-111111111111").at("/ipv4/address").asText())
                .isEqualTo("10.1.0.1");
        assertThat(get("/physical/device/22222222-2222-2222-2222-222222222222").at("/ipv4/address").asText())
                .isEqualTo("10.1.0.2");
    }
}
