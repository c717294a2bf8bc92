/*
 * Sets a device's HiDiscovery mode through the JSON-RPC method hidiscoverymode.set.
 */
package com.brarilix.southbound.functionblocks.hidiscoverymode;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.functionblocks.FunctionBlockSupport;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class HiDiscoveryModeFunctionBlock {

  private final FunctionBlockSupport support;

  public HiDiscoveryModeFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<Void> setData(UUID deviceId, HiDiscoveryModeDto dto) {
    // The DTO becomes the params, for example {"mode":"DISABLED"}; the result is discarded.
    return support.jsonRpc(deviceId, "hidiscoverymode.set", dto, ErrorKey.FAILED).then();
  }
}
