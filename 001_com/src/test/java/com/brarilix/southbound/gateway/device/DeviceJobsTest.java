/*
 * Reads the device list from the JSON file named by DEVICESIM_JSON and sends one-element request
 * arrays to /pgw/processMono, comparing the gateway's answers with that file. It covers the
 * HiDiscovery scan, get and set; the ProSoft scan and temporary IP change; SQL over the device
 * MIB; and JSON-RPC over HTTPS. Secure calls first fetch the device's certificate fingerprint
 * through the gateway's own certificate request and then pin it. Scans go out on the interface
 * named by DEVICESIM_INTERFACE.
 */
package com.brarilix.southbound.gateway.device;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The gateway's device jobs against the device stand-in. Runs only inside the namespace that
 * stubs/netns-run.sh makes (it sets DEVICESIM_JSON and DEVICESIM_INTERFACE).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EnabledIfEnvironmentVariable(named = "DEVICESIM_JSON", matches = ".+")
class DeviceJobsTest {

  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Null when the variable is unset; the class only runs when DEVICESIM_JSON is set.
   */
  private static final String NIF = System.getenv("DEVICESIM_INTERFACE");

  @Autowired
  private WebTestClient client;

  @Test
  void hiDiscoveryScanFindsEveryDeviceAndSetChangesTheName() throws IOException {
    // The scanned deviceIds must match, in any order, the uuids of devices whose hidiscovery field
    // is true. asBoolean(true) also counts devices that lack the field.
    JsonNode scan = process(request("hidiscovery").put("command", "SCAN").put("timeout", 2000)
        .set("networkInterfaces", JSON.createArrayNode().add(NIF)));
    assertThat(values(scan, "deviceId")).containsExactlyInAnyOrderElementsOf(
        values(devices(d -> d.path("hidiscovery").asBoolean(true)), "uuid"));

    // GET targets the first such device by uuid and address and must return its MAC.
    JsonNode device = devices(d -> d.path("hidiscovery").asBoolean(true)).get(0);
    ObjectNode get = request("hidiscovery").put("command", "GET").put("timeout", 2000)
        .put("deviceId", device.get("uuid").asText()).put("inetAddress", device.get("address").asText());
    assertThat(process(get).get(0).get("macAddress").asText()).isEqualTo(device.get("mac").asText());

    // An 8-character random suffix keeps the new name distinct from any name already on the
    // device.
    String name = "renamed-" + UUID.randomUUID().toString().substring(0, 8);
    // deepCopy leaves get unchanged for reuse. The SET request keeps get's id, target and timeout
    // and adds setAttributes.
    ObjectNode set = get.deepCopy().put("command", "SET");
    set.putObject("setAttributes").put("SYSTEM_NAME", name);
    process(set);
    // put changes get in place and returns it, so the same GET is resent with a fresh id and must
    // report the new name.
    assertThat(process(get.put("id", UUID.randomUUID().toString())).get(0).get("systemName").asText()).isEqualTo(name);
  }

  @Test
  void prosoftScanFindsTheModulesAndChangeTempIpIsAnswered() throws IOException {
    JsonNode scan = process(request("prosoft").put("command", "SCAN").put("timeout", 2000)
        .set("networkInterfaces", JSON.createArrayNode().add(NIF)));
    // Plain asBoolean() defaults to false, so here only devices explicitly marked prosoft count,
    // unlike the HiDiscovery filter.
    List<JsonNode> modules = devices(d -> d.path("prosoft").asBoolean());
    assertThat(values(scan, "serialNumber")).containsExactlyInAnyOrderElementsOf(values(modules, "serial"));

    // The first module is addressed by serial number and MAC. The single answer must echo the new
    // address under ports.temp.ipAddress.
    ObjectNode change = request("prosoft").put("command", "CHANGE_TEMP_IP").put("timeout", 2000)
        .put("serialNumber", modules.get(0).get("serial").asText());
    change.set("networkInterfaces", JSON.createArrayNode().add(NIF));
    change.putObject("address").put("macAddress", modules.get(0).get("mac").asText())
        .put("ipAddress", "10.99.0.240").put("netmask", "255.255.255.0");
    JsonNode answer = process(change);
    assertThat(answer).hasSize(1);
    assertThat(answer.get(0).at("/ports/temp/ipAddress").asText()).isEqualTo("10.99.0.240");
  }

  @Test
  void sqlSelectReturnsTheDeviceRowsAndABadStatementGivesSql() throws IOException {
    JsonNode device = managed();
    String host = device.get("address").asText();
    // SQL runs over https against the device's /mib, pinned to the fetched fingerprint, with
    // "admin:" plus the device password as credentials.
    ObjectNode select = request("sql").put("url", "https://" + host + "/mib").put("host", host)
        .put("fingerprint", fingerprint(host)).put("timeout", 5000)
        .put("authentication", "admin:" + device.get("password").asText())
        .put("preparedStatement", "SELECT ifIndex, ifDescr FROM ifTable WHERE ifSpeed >= ? ORDER BY ifIndex");
    // The expected ifIndexes are port positions plus one whose speed is at least 1000, and a
    // missing speed counts as 1000. For example, ports [{speed:100},{},{speed:1000}] give [2, 3].
    select.putArray("values").add("1000000000");
    List<Integer> fastPorts = new ArrayList<>();
    for (int i = 0; i < device.get("ports").size(); i++) {
      if (device.get("ports").get(i).path("speed").asInt(1000) >= 1000) {
        fastPorts.add(i + 1);
      }
    }
    List<Integer> ifIndexes = new ArrayList<>();
    // Column 0 of each row is ifIndex, and ORDER BY makes the row order match fastPorts.
    process(select).get(0).at("/resultSets/0/rows").forEach(row -> ifIndexes.add(row.get(0).asInt()));
    assertThat(ifIndexes).isNotEmpty().isEqualTo(fastPorts);

    // The same request object is reused with a new id and a statement on an unknown table; the
    // answer is an error element keyed SQL.
    JsonNode error = process(select.put("id", UUID.randomUUID().toString())
        .put("preparedStatement", "SELECT nothing FROM noSuchTable"));
    assertThat(error.get(0).get("key").asText()).isEqualTo("SQL");
  }

  @Test
  void jsonRpcAnswersWithThePinnedFingerprintAndRefusesAWrongPassword() throws IOException {
    JsonNode device = managed();
    String host = device.get("address").asText();
    // systemgroup.get is sent as the HTTP body string, with basic auth and the pinned fingerprint.
    ObjectNode call = request("http").put("host", host).put("scheme", "https").put("path", "/json_rpc")
        .put("method", "POST").put("secure", true).put("fingerprint", fingerprint(host))
        .put("basicAuth", true).put("username", "admin").put("password", device.get("password").asText())
        .put("mediaType", "application/json").put("timeout", 5000)
        .put("body", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"systemgroup.get\",\"params\":{}}");
    JsonNode answer = process(call).get(0);
    assertThat(answer.get("status").asInt()).isEqualTo(200);
    // The response body is text, so it is parsed again to check that result.systemName is a
    // string.
    assertThat(JSON.readTree(answer.get("body").asText()).at("/result/systemName").isTextual()).isTrue();

    // A wrong password comes back as an HTTP response with status 401, not as a gateway error.
    JsonNode refused = process(call.put("id", UUID.randomUUID().toString()).put("password", "wrong"));
    assertThat(refused.get(0).get("status").asInt()).isEqualTo(401);
  }

  /** The fingerprint of the device certificate, read through the gateway as the suite does. */
  private String fingerprint(String host) {
    // certificateRequest to "/" reads the fingerprint during the TLS handshake, before anything is
    // pinned.
    JsonNode probe = process(request("http").put("host", host).put("scheme", "https").put("path", "/")
        .put("certificateRequest", true).put("timeout", 5000));
    return probe.get(0).at("/certificate/fingerprint").asText();
  }

  /** A P5 device whose password has been changed from the initial one. */
  private static JsonNode managed() throws IOException {
    // A device lacking kind counts as P5, and one lacking password counts as "private" and is
    // skipped. get(0) throws if no device matches.
    return devices(d -> "P5".equals(d.path("kind").asText("P5")) && !"private".equals(d.path("password").asText("private")))
        .get(0);
  }

  private static List<JsonNode> devices(Predicate<JsonNode> filter) throws IOException {
    List<JsonNode> devices = new ArrayList<>();
    // The file is read again on every call; devices keep their order in the file.
    JSON.readTree(new File(System.getenv("DEVICESIM_JSON"))).get("devices").forEach(d -> {
      if (filter.test(d)) {
        devices.add(d);
      }
    });
    return devices;
  }

  private static List<String> values(Iterable<JsonNode> nodes, String field) {
    List<String> values = new ArrayList<>();
    // path(field).asText() yields an empty string for a missing field, so absent values still
    // appear in the list.
    nodes.forEach(n -> values.add(n.path(field).asText()));
    return values;
  }

  private static ObjectNode request(String protocol) {
    // Every new request starts with a random id.
    return JSON.createObjectNode().put("protocol", protocol).put("id", UUID.randomUUID().toString());
  }

  private JsonNode process(ObjectNode request) {
    ArrayNode body = JSON.createArrayNode().add(request);
    // mutate builds a separate client with a 30 s response timeout for this call, leaving the
    // injected client unchanged.
    byte[] answer = client.mutate().responseTimeout(Duration.ofSeconds(30)).build()
        .post().uri("/pgw/processMono").contentType(MediaType.APPLICATION_JSON).bodyValue(body.toString())
        .exchange().expectStatus().isOk().expectBody().returnResult().getResponseBody();
    try {
      return JSON.readTree(answer);
    } catch (IOException e) {
      // A body that cannot be parsed is rethrown unchecked, so callers need not declare
      // IOException.
      throw new IllegalStateException(e);
    }
  }
}
