/*
 * Sends the first password change as an fpc.set JSON-RPC call, with the DTO serialized as its
 * params.
 */
package com.brarilix.southbound.functionblocks.fpc;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.functionblocks.FunctionBlockSupport;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class FpcFunctionBlock {

  private final FunctionBlockSupport support;

  public FpcFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<Void> setData(AgentConfiguration configuration, FpcDto dto) {
    // Takes a configuration rather than a device id. The result is dropped, so only success or
    // failure reaches the caller.
    return support.jsonRpc(configuration, "fpc.set", dto, ErrorKey.FAILED).then();
  }
}
