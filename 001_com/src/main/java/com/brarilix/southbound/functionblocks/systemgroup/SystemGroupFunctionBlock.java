/*
 * Maps the system group between SystemGroupDto and the JSON-RPC methods systemgroup.get and
 * systemgroup.set. Reads go by device id or with an AgentConfiguration the caller supplies; writes
 * go by device id only.
 */
package com.brarilix.southbound.functionblocks.systemgroup;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.functionblocks.FunctionBlockSupport;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Reads and writes the device's system group (name, location, contact; uptime is read only).
 */
@Component
public class SystemGroupFunctionBlock {

  /**
   * Shared by both getData overloads so they call the same method.
   */
  private static final String GET = "systemgroup.get";

  private final FunctionBlockSupport support;

  public SystemGroupFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<SystemGroupDto> getData(UUID deviceId) {
    return support.jsonRpc(deviceId, GET, SystemGroupDto.class);
  }

  /**
   * With the given configuration instead of the stored one, e.g. to try credentials.
   */
  public Mono<SystemGroupDto> getData(AgentConfiguration configuration) {
    return support.jsonRpc(configuration, GET, SystemGroupDto.class);
  }

  public Mono<Void> setData(UUID deviceId, SystemGroupDto dto) {
    // A HashMap rather than Map.of, because the DTO fields may be null and Map.of rejects null
    // values; systemUpTime is left out, so it is never written.
    Map<String, Object> params = new HashMap<>();
    params.put("systemName", dto.getSystemName());
    params.put("systemLocation", dto.getSystemLocation());
    params.put("systemContact", dto.getSystemContact());
    // The reply is dropped, so the Mono only completes or fails; FAILED is the error key passed.
    return support.jsonRpc(deviceId, "systemgroup.set", params, ErrorKey.FAILED).then();
  }
}
