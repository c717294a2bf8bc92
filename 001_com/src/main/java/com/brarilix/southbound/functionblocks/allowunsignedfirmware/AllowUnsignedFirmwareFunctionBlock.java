/*
 * Reads the device's unsigned-firmware setting through a parameterless JSON-RPC call and converts
 * the result into the DTO.
 */
package com.brarilix.southbound.functionblocks.allowunsignedfirmware;

import com.brarilix.southbound.functionblocks.FunctionBlockSupport;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Reads whether the device accepts unsigned firmware; a device without the setting fails.
 */
@Component
public class AllowUnsignedFirmwareFunctionBlock {

  private final FunctionBlockSupport support;

  public AllowUnsignedFirmwareFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<AllowUnsignedFirmwareDto> getData(UUID deviceId) {
    // Any failure, such as a missing HTTP configuration, an error status or an error answer,
    // arrives as a FunctionBlockException carrying a SouthboundException keyed FAILED, or
    // UNAUTHORIZED for 401 and 403.
    return support.jsonRpc(deviceId, "allowunsignedfirmware.get", AllowUnsignedFirmwareDto.class);
  }
}
