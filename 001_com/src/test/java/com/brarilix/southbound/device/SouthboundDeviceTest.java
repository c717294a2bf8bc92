/*
 * Starts the southbound Spring context together with the gateway's beans and runs the function
 * blocks against the devices listed in the JSON file named by DEVICESIM_JSON, reached on the
 * interface named by DEVICESIM_INTERFACE. One test scans with HiDiscovery, renames a found device
 * and writes the old name back. The other probes an HTTPS device's certificate, pins the
 * fingerprint and changes then restores the system location before saving the configuration. It
 * then reads LLDP topology and expects a wrong password to fail as UNAUTHORIZED.
 */
package com.brarilix.southbound.device;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundAbstractionLayerApplication;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.discovery.DiscoveryBlock;
import com.brarilix.southbound.discovery.hidiscovery.HiDiscoveryResultAgent;
import com.brarilix.southbound.discovery.hidiscovery.HiDiscoveryScanDefinition;
import com.brarilix.southbound.functionblocks.FunctionBlockException;
import com.brarilix.southbound.functionblocks.certificate.CertificateDto;
import com.brarilix.southbound.functionblocks.certificate.CertificateFunctionBlock;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHiDiscovery;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;
import com.brarilix.southbound.functionblocks.saveconfig.SaveConfigDto;
import com.brarilix.southbound.functionblocks.saveconfig.SaveConfigFunctionBlock;
import com.brarilix.southbound.functionblocks.systemgroup.SystemGroupDto;
import com.brarilix.southbound.functionblocks.systemgroup.SystemGroupFunctionBlock;
import com.brarilix.southbound.functionblocks.systemname.SystemNameDto;
import com.brarilix.southbound.functionblocks.systemname.SystemNameFunctionBlock;
import com.brarilix.southbound.functionblocks.topology.lldp.HostDiscoveryLldpFunctionBlock;
import com.brarilix.southbound.functionblocks.topology.lldp.PortDiscoveryLldpFunctionBlock;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

import reactor.test.StepVerifier;

/**
 * The southbound blocks against the device stand-in, joined with the gateway as the suite joins
 * them. Runs only inside the namespace that stubs/netns-run.sh makes.
 */
@SpringBootTest(classes = SouthboundDeviceTest.Context.class)
@EnabledIfEnvironmentVariable(named = "DEVICESIM_JSON", matches = ".+")
class SouthboundDeviceTest {

  /**
   * The regex keeps only ProtocolGatewayController and ProtocolGatewayApplication out of the scan,
   * so the rest of the gateway's beans are still picked up.
   */
  @SpringBootConfiguration
  @EnableAutoConfiguration
  @ComponentScan(basePackageClasses = SouthboundAbstractionLayerApplication.class, excludeFilters = @ComponentScan.Filter(
      type = FilterType.REGEX, pattern = "com\\.brarilix\\.southbound\\.gateway\\.(ProtocolGatewayController|ProtocolGatewayApplication)"))
  static class Context {
  }

  /**
   * Read once when the class loads, and null if the variable is unset.
   */
  private static final String NIF = System.getenv("DEVICESIM_INTERFACE");

  @Autowired
  private DiscoveryBlock discoveryBlock;
  @Autowired
  private AgentConfigurationRepository repository;
  @Autowired
  private CertificateFunctionBlock certificateFunctionBlock;
  @Autowired
  private SystemGroupFunctionBlock systemGroupFunctionBlock;
  @Autowired
  private SystemNameFunctionBlock systemNameFunctionBlock;
  @Autowired
  private SaveConfigFunctionBlock saveConfigFunctionBlock;
  @Autowired
  private HostDiscoveryLldpFunctionBlock hostBlock;
  @Autowired
  private PortDiscoveryLldpFunctionBlock portBlock;

  /**
   * Parses the file again on each call and returns the entries of its devices array.
   */
  private static List<JsonNode> devices() throws IOException {
    return StreamSupport.stream(new ObjectMapper().readTree(new File(System.getenv("DEVICESIM_JSON")))
        .get("devices").spliterator(), false).toList();
  }

  @Test
  void scanThenRenameThroughHiDiscovery() throws IOException {
    var scan = new HiDiscoveryScanDefinition();
    scan.setTimeout(2000);
    scan.setNetworkInterfaces(List.of(NIF));
    List<HiDiscoveryResultAgent> found = discoveryBlock.performDiscovery(scan).cast(HiDiscoveryResultAgent.class)
        .collectList().block();
    // A device with no hidiscovery entry counts as discoverable, because asBoolean(true) falls
    // back to true on a missing node.
    assertThat(found).extracting(HiDiscoveryResultAgent::getUuid).containsExactlyInAnyOrderElementsOf(
        devices().stream().filter(d -> d.path("hidiscovery").asBoolean(true)).map(d -> d.get("uuid").asText()).toList());

    // Needs a non-empty scan result, since getFirst throws NoSuchElementException on an empty
    // list.
    HiDiscoveryResultAgent agent = found.getFirst();
    UUID id = UUID.randomUUID();
    // The random id keys a new configuration that points the function blocks at the found device
    // by its uuid and IPv4 address.
    repository.save(new AgentConfigurationHiDiscovery(id, agent.getUuid(), agent.getIpv4Address()));
    var name = new SystemNameDto();
    name.setSysName("renamed-by-sb");
    systemNameFunctionBlock.setData(id, name).block();

    // A fresh scan has to report the new name, which shows the write reached the device.
    assertThat(discoveryBlock.performDiscovery(scan).cast(HiDiscoveryResultAgent.class)
        .filter(a -> a.getUuid().equals(agent.getUuid())).blockFirst().getSystemName()).isEqualTo("renamed-by-sb");
    // Writes the original name back so later runs start from the same device state. This step is
    // skipped if an assertion above fails.
    name.setSysName(agent.getSystemName());
    systemNameFunctionBlock.setData(id, name).block();
  }

  @Test
  void certificateProbeThenJsonRpcAndLldpOverPinnedHttps() throws IOException {
    // Picks the first device whose kind is P5, or missing, and whose password is neither "private"
    // nor missing, since a missing password reads as "private".
    JsonNode device = devices().stream().filter(d -> "P5".equals(d.path("kind").asText("P5"))
        && !"private".equals(d.path("password").asText("private"))).findFirst().orElseThrow();
    UUID id = UUID.randomUUID();
    var configuration = new AgentConfigurationHttp(id, AgentConfigurationHttp.Type.JSON_RPC, true,
        InetAddress.getByName(device.get("address").asText()), 443, 5000);

    // The probe runs before any credentials or fingerprint are set, and the expected status is
    // 401.
    CertificateDto certificate = certificateFunctionBlock.getData(configuration).block();
    assertThat(certificate.getStatus().value()).isEqualTo(401);

    // The probed fingerprint goes into the configuration before it is saved, so the later block
    // calls use it as the pin.
    configuration.setFingerprint(certificate.getFingerprint().getFingerprint());
    configuration.setCredentials("admin", device.get("password").asText());
    repository.save(configuration);
    SystemGroupDto group = systemGroupFunctionBlock.getData(id).block();
    // Keeps the current location so it can be restored at the end.
    String location = group.getSystemLocation();
    // Appending the random id makes the value unique to this run, so the read-back cannot match a
    // value left over from an earlier run.
    group.setSystemLocation("lab-" + id);
    systemGroupFunctionBlock.setData(id, group).block();
    assertThat(systemGroupFunctionBlock.getData(id).block().getSystemLocation()).isEqualTo("lab-" + id);
    group.setSystemLocation(location);
    // then runs the configuration save only after the restore completes, and block waits for both.
    systemGroupFunctionBlock.setData(id, group).then(saveConfigFunctionBlock.setData(id, new SaveConfigDto())).block();

    TopologyHost host = hostBlock.getData(id).block();
    TopologyHost ports = portBlock.getData(id).block();
    // The number of LLDP entries and ports must match the device's lldp and ports arrays, and
    // every port must be on module 1.
    assertThat(host.getAuxPortInfos()).hasSameSizeAs(device.get("lldp"));
    assertThat(ports.getPorts()).hasSameSizeAs(device.get("ports"))
        .allSatisfy(p -> assertThat(p.getModuleNo()).isEqualTo(1));

    // Only the stored password changes, so the next read fails to authenticate.
    repository.updateCredentials(id, "admin", "wrong");
    // The function block's exception holds the southbound error, which getSuppressedIfExists
    // returns before the key is checked.
    StepVerifier.create(systemGroupFunctionBlock.getData(id))
        .expectErrorSatisfies(e -> assertThat(((SouthboundException) ((FunctionBlockException) e).getSuppressedIfExists())
            .getKey()).isEqualTo(ErrorKey.UNAUTHORIZED))
        .verify();
  }
}
