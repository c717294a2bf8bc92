/*
 * Reads and writes a device's IPv6 address table by JSON-RPC. getData calls ipv6.get and converts
 * each element of the result's addresses array into an Ipv6Dto, checking that the text is an IPv6
 * address. setData turns each row back into a map of text address, prefix length and origin, and
 * sends the maps under addresses with ipv6.set.
 */
package com.brarilix.southbound.functionblocks.ipv6;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.FunctionBlockException;
import com.brarilix.southbound.functionblocks.FunctionBlockSupport;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Reads and writes the device's IPv6 address table; addresses travel as text.
 */
@Component
public class Ipv6FunctionBlock {

  private static final String GET = "ipv6.get";

  private final FunctionBlockSupport support;

  public Ipv6FunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<Ipv6ListDto> getData(UUID deviceId) {
    // The conversion runs inside map, so its SouthboundException is wrapped here under the name
    // ipv6.get.
    return support.jsonRpc(deviceId, GET, null, ErrorKey.FAILED)
        .map(Ipv6FunctionBlock::toListDto)
        .onErrorMap(e -> !(e instanceof FunctionBlockException), e -> new FunctionBlockException(GET, e));
  }

  public Mono<Void> setData(UUID deviceId, Ipv6ListDto dto) {
    List<Map<String, Object>> addresses = new ArrayList<>();
    dto.getAddresses().forEach(row -> {
      Map<String, Object> address = new HashMap<>();
      // The address is sent as text from getHostAddress, for example fe80:0:0:0:0:0:0:1.
      address.put("ipAddress", row.getIpAddress().getHostAddress());
      address.put("prefixLength", row.getPrefixLength());
      address.put("origin", row.getOrigin());
      addresses.add(address);
    });
    return support.jsonRpc(deviceId, "ipv6.set", Map.of("addresses", addresses), ErrorKey.FAILED).then();
  }

  private static Ipv6ListDto toListDto(JsonNode result) {
    var list = new Ipv6ListDto();
    // path gives a missing node when addresses is absent, and iterating that yields nothing, so
    // the result is an empty list.
    for (JsonNode node : result.path("addresses")) {
      var row = new Ipv6Dto();
      try {
        if (InetAddress.getByName(node.path("ipAddress").asText()) instanceof Inet6Address address) {
          row.setIpAddress(address);
        } else {
          throw new SouthboundException(GET + ": not an IPv6 address: " + node.path("ipAddress"), ErrorKey.FAILED);
        }
      } catch (UnknownHostException e) {
        throw new SouthboundException(e, ErrorKey.FAILED);
      }
      // A missing or JSON-null prefixLength stays null; asInt gives 0 for text that is not a
      // number.
      row.setPrefixLength(node.hasNonNull("prefixLength") ? node.get("prefixLength").asInt() : null);
      // origin must name a constant such as MANUAL; any other text makes valueOf throw, which
      // fails the whole read.
      row.setOrigin(node.hasNonNull("origin") ? Ipv6Dto.Origin.valueOf(node.get("origin").asText()) : null);
      list.getAddresses().add(row);
    }
    return list;
  }
}
