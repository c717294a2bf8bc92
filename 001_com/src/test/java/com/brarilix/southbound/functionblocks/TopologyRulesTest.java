/*
 * Runs three independent checks that share no state. TopologyConnection equality and hash code
 * ignore which end is listed first. MibUtils turns interface descriptions into module/port pairs
 * and MAC-like strings into lower-case colon-separated ids. AgentConfigurationRepository keeps one
 * configuration per device and kind, and its update calls reach the device's saved configurations.
 */
package com.brarilix.southbound.functionblocks;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHiDiscovery;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;
import com.brarilix.southbound.functionblocks.topology.lldp.MibUtils;
import com.brarilix.southbound.functionblocks.topology.model.TopologyConnection;
import com.brarilix.southbound.functionblocks.topology.model.TopologyConnector;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;
import com.brarilix.southbound.functionblocks.topology.model.TopologyPort;

import java.net.InetAddress;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The rules topology discovery and the device state machine rest on: links without direction,
 * LLDP value parsing and one agent configuration per device and kind.
 */
class TopologyRulesTest {

  @Test
  void aLinkReportedFromBothEndsIsOneConnection() {
    var a = new TopologyHost("00:00:00:00:00:0a", "a", true);
    var b = new TopologyHost("00:00:00:00:00:0b", "b", true);
    // Each host gets its own random device id, so the two ends stay distinct.
    a.setDeviceId(UUID.randomUUID());
    b.setDeviceId(UUID.randomUUID());
    var portA = new TopologyPort(1, 1, "1/1", "Module: 1 Port: 1", 1000.0, "TP", 1, 1);
    var portB = new TopologyPort(3, 3, "1/3", "Module: 1 Port: 3", 1000.0, "TP", 1, 3);

    var fromA = new TopologyConnection(new TopologyConnector(a, portA), new TopologyConnector(b, portB));
    // The same physical link, reported with its ends swapped.
    var fromB = new TopologyConnection(new TopologyConnector(b, portB), new TopologyConnector(a, portA));

    // Equal objects need equal hash codes here as well; a hash that depended on end order would
    // let a HashSet keep both reports of one link.
    assertThat(fromA).isEqualTo(fromB).hasSameHashCodeAs(fromB);
    // A connector built from the port name alone, and naming another port, makes a different link.
    assertThat(fromA).isNotEqualTo(new TopologyConnection(new TopologyConnector(a, portA), new TopologyConnector(b, "1/4")));
  }

  @Test
  void mibValuesAreParsed() {
    // Both the "Module: m Port: p" form and the "name m/p" form yield [module, port]. Text without
    // numbers yields [0, 0], and null still yields a two-element array rather than failing.
    assertThat(MibUtils.getModuleAndPortFromIfDescription("Module: 2 Port: 7 - 10/100/1000 Mbit TP")).containsExactly(2, 7);
    assertThat(MibUtils.getModuleAndPortFromIfDescription("Ethernet 1/5")).containsExactly(1, 5);
    assertThat(MibUtils.getModuleAndPortFromIfDescription("cpu")).containsExactly(0, 0);
    assertThat(MibUtils.getModuleAndPortFromIfDescription(null)).hasSize(2);
    // Dash-separated, dotted and mixed-case MAC forms all normalise to lower-case colon pairs. A
    // string that is not MAC-like comes back unchanged.
    assertThat(MibUtils.getLldpIdFromAnyMacLikeString("00-1A-2B-3C-4D-5E"))
        .isEqualTo(MibUtils.getLldpIdFromAnyMacLikeString("001a.2b3c.4d5e")).isEqualTo("00:1a:2b:3c:4d:5e");
    assertThat(MibUtils.getLldpIdFromAnyMacLikeString("switch-a")).isEqualTo("switch-a");
  }

  @Test
  void theRepositoryKeepsOneConfigurationPerDeviceAndKind() throws Exception {
    var repository = new AgentConfigurationRepository();
    UUID id = UUID.randomUUID();
    // Three saves but only two kinds: the JSON_RPC HTTP configuration replaces the MOPS one, so
    // two entries remain.
    repository.save(new AgentConfigurationHiDiscovery(id, "hd-1", null));
    repository.save(new AgentConfigurationHttp(id, AgentConfigurationHttp.Type.MOPS, false, null, 80, 1000));
    repository.save(new AgentConfigurationHttp(id, AgentConfigurationHttp.Type.JSON_RPC, false, null, 80, 1000));
    // updateIp reaches both configurations, as the allSatisfy below checks; the secured, port and
    // credential updates land on the HTTP one.
    repository.updateIp(id, InetAddress.getByName("10.99.0.2"));
    repository.updateFingerprintSecuredAndPort(id, "AB12", true, 443);
    repository.updateCredentials(id, "admin", "pw");

    // The list keeps the kinds in the order first saved, HiDiscovery before HTTP, which is why
    // index 1 is cast to AgentConfigurationHttp.
    assertThat(repository.findAllAgentConfigurationByDeviceId(id)).hasSize(2)
        .allSatisfy(c -> assertThat(c.getInetAddress()).isEqualTo(InetAddress.getByName("10.99.0.2")))
        .extracting(AgentConfiguration::getClass)
        .containsExactly((Class) AgentConfigurationHiDiscovery.class, AgentConfigurationHttp.class);
    var http = (AgentConfigurationHttp) repository.findAllAgentConfigurationByDeviceId(id).get(1);
    assertThat(http.getType()).isEqualTo(AgentConfigurationHttp.Type.JSON_RPC);
    assertThat(http.isSecured()).isTrue();
    assertThat(http.getPort()).isEqualTo(443);
    assertThat(http.getPassword()).isEqualTo("pw");
    // An unknown device yields an empty list, not null.
    assertThat(repository.findAllAgentConfigurationByDeviceId(UUID.randomUUID())).isEmpty();
  }
}
