/*
 * Reads the unsaved-changes flag through saveconfig.get, mapped into SaveConfigDto, and triggers a
 * save through saveconfig.set, both by device id; the two methods share no state.
 */
package com.brarilix.southbound.functionblocks.saveconfig;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.functionblocks.FunctionBlockSupport;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Reads whether the device has unsaved changes, and saves its configuration.
 */
@Component
public class SaveConfigFunctionBlock {

  private final FunctionBlockSupport support;

  public SaveConfigFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<SaveConfigDto> getData(UUID deviceId) {
    return support.jsonRpc(deviceId, "saveconfig.get", SaveConfigDto.class);
  }

  public Mono<Void> setData(UUID deviceId, SaveConfigDto dto) {
    // Sends no parameters and drops the reply, so the Mono only completes or fails.
    return support.jsonRpc(deviceId, "saveconfig.set", null, ErrorKey.FAILED).then();
  }
}
