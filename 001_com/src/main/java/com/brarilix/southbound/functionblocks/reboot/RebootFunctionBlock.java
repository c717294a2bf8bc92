/*
 * Asks the device to reboot through the JSON-RPC method reboot.set with no parameters and
 * REBOOT_FAILED as the error key, dropping the reply so the caller sees only completion or an
 * error.
 */
package com.brarilix.southbound.functionblocks.reboot;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.functionblocks.FunctionBlockSupport;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class RebootFunctionBlock {

  private final FunctionBlockSupport support;

  public RebootFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<Void> setData(UUID deviceId, RebootDto dto) {
    return support.jsonRpc(deviceId, "reboot.set", null, ErrorKey.REBOOT_FAILED).then();
  }
}
