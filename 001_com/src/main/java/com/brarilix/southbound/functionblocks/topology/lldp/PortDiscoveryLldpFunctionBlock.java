/*
 * Calls lldp.port.get and builds a seed TopologyHost holding only MAC addresses and ports. Each
 * port's text fields are read with HostDiscoveryLldpFunctionBlock.text, and its module and port
 * numbers are parsed from ifDescr; errors are wrapped as in the host reader.
 */
package com.brarilix.southbound.functionblocks.topology.lldp;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.functionblocks.FunctionBlockException;
import com.brarilix.southbound.functionblocks.FunctionBlockSupport;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;
import com.brarilix.southbound.functionblocks.topology.model.TopologyPort;
import com.fasterxml.jackson.databind.JsonNode;

import hmi.network.base.types.MacAddress;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Reads a device's ports with their LLDP ids and its MAC addresses; module and port number come
 * from the interface description.
 */
@Component
public class PortDiscoveryLldpFunctionBlock {

  private static final String METHOD = "lldp.port.get";

  private final FunctionBlockSupport support;

  public PortDiscoveryLldpFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<TopologyHost> getData(UUID deviceId) {
    return support.jsonRpc(deviceId, METHOD, null, ErrorKey.FAILED)
        .map(PortDiscoveryLldpFunctionBlock::toHost)
        .onErrorMap(e -> !(e instanceof FunctionBlockException), e -> new FunctionBlockException(METHOD, e));
  }

  private static TopologyHost toHost(JsonNode result) {
    // No chassis id or name is taken from this reply, so both stay null.
    var host = new TopologyHost(null, null, true);
    result.path("macAddresses").forEach(mac -> host.addMacAddress(new MacAddress(mac.asText())));
    for (JsonNode port : result.path("ports")) {
      // A null or unmatched ifDescr gives {0, 0}; e.g. "Module: 1 Port: 5" gives module 1 and port
      // 5.
      int[] moduleAndPort = MibUtils.getModuleAndPortFromIfDescription(HostDiscoveryLldpFunctionBlock.text(port, "ifDescr"));
      // Ports go into a LinkedHashSet and TopologyPort is a value class, so two identical entries
      // collapse into one.
      host.addPort(new TopologyPort(
          port.path("ifIndex").asInt(-1),
          port.path("localPortNum").asInt(-1),
          HostDiscoveryLldpFunctionBlock.text(port, "portId"),
          HostDiscoveryLldpFunctionBlock.text(port, "portDescr"),
          port.path("ifSpeed").asDouble(),
          HostDiscoveryLldpFunctionBlock.text(port, "mediaType"),
          moduleAndPort[0], moduleAndPort[1]));
    }
    return host;
  }
}
