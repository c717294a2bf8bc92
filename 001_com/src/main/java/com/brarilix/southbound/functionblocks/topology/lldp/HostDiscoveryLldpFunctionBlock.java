/*
 * Sends lldp.host.get with no parameters, then toHost maps the JSON reply into a seed
 * TopologyHost, with each remote stored as an AuxPortInfo under its local port number. Absent or
 * null fields become null or are skipped instead of failing, and address texts are parsed by
 * addresses. Errors other than FunctionBlockException are wrapped into one naming the method.
 */
package com.brarilix.southbound.functionblocks.topology.lldp;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.FunctionBlockException;
import com.brarilix.southbound.functionblocks.FunctionBlockSupport;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;
import com.fasterxml.jackson.databind.JsonNode;

import hmi.network.base.types.MacAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Reads a device's own LLDP identity and addresses and what its neighbours report, per local port.
 * Chassis ids are brought into one form with MibUtils, so both ends of a link name a host alike.
 */
@Component
public class HostDiscoveryLldpFunctionBlock {

  private static final String METHOD = "lldp.host.get";

  private final FunctionBlockSupport support;

  public HostDiscoveryLldpFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  /**
   * Exceptions thrown inside map, such as the SouthboundException from addresses, become error
   * signals, so onErrorMap wraps them too.
   */
  public Mono<TopologyHost> getData(UUID deviceId) {
    return support.jsonRpc(deviceId, METHOD, null, ErrorKey.FAILED)
        .map(HostDiscoveryLldpFunctionBlock::toHost)
        .onErrorMap(e -> !(e instanceof FunctionBlockException), e -> new FunctionBlockException(METHOD, e));
  }

  private static TopologyHost toHost(JsonNode result) {
    var host = new TopologyHost(MibUtils.getLldpIdFromAnyMacLikeString(text(result, "chassisId")),
        text(result, "sysName"), true);
    host.setSysDescr(text(result, "sysDescr"));
    // path gives a missing node for an absent field and iterating it yields nothing, so a reply
    // without macAddresses adds no MACs rather than failing.
    result.path("macAddresses").forEach(mac -> host.addMacAddress(new MacAddress(mac.asText())));
    host.addIpAddresses(addresses(result.path("ipAddresses")));
    // A later remote with the same localPortNum overwrites the earlier entry; a missing
    // localPortNum reads as 0.
    for (JsonNode remote : result.path("remotes")) {
      host.getAuxPortInfoByPortNum().put(remote.path("localPortNum").asInt(),
          new TopologyHost.AuxPortInfo(
              MibUtils.getLldpIdFromAnyMacLikeString(text(remote, "chassisId")),
              text(remote, "sysName"),
              text(remote, "portId"),
              text(remote, "portDescr"),
              addresses(remote.path("managementAddresses")),
              remote.hasNonNull("macAddress") ? new MacAddress(remote.get("macAddress").asText()) : null));
    }
    return host;
  }

  /**
   * Returns null for an absent field or a JSON null, so callers never get the text "null";
   * package-private so the port reader shares it.
   */
  static String text(JsonNode node, String field) {
    return node.hasNonNull(field) ? node.get(field).asText() : null;
  }

  private static List<InetAddress> addresses(JsonNode list) {
    List<InetAddress> result = new ArrayList<>();
    for (JsonNode address : list) {
      try {
        result.add(InetAddress.getByName(address.asText()));
      } catch (UnknownHostException e) {
        // One unparseable entry fails the whole reply, not only that address.
        throw new SouthboundException(e, ErrorKey.FAILED);
      }
    }
    return result;
  }
}
