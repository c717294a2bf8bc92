/*
 * Reads the device's secure-boot status through the JSON-RPC method secureboot.get, with the reply
 * mapped into SecureBootDto by FunctionBlockSupport; it only reads and keeps no state.
 */
package com.brarilix.southbound.functionblocks.secureboot;

import com.brarilix.southbound.functionblocks.FunctionBlockSupport;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class SecureBootFunctionBlock {

  private final FunctionBlockSupport support;

  public SecureBootFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<SecureBootDto> getData(UUID deviceId) {
    return support.jsonRpc(deviceId, "secureboot.get", SecureBootDto.class);
  }
}
