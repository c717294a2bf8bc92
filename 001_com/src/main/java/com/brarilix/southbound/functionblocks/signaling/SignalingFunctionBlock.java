/*
 * Builds a one-entry HiDiscovery attribute map from the DTO and hands it with the device id to
 * FunctionBlockSupport; nothing is read back.
 */
package com.brarilix.southbound.functionblocks.signaling;

import com.brarilix.southbound.functionblocks.FunctionBlockSupport;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryRequest.DeviceAttribute;

import java.util.EnumMap;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Switches the device's signal (its LEDs) on or off through HiDiscovery.
 */
@Component
public class SignalingFunctionBlock {

  private final FunctionBlockSupport support;

  public SignalingFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<Void> setData(UUID deviceId, SignalingDto dto) {
    // Keyed by DeviceAttribute; only SIGNAL_STATE is put, so the map carries no other attribute.
    var attributes = new EnumMap<DeviceAttribute, Object>(DeviceAttribute.class);
    attributes.put(DeviceAttribute.SIGNAL_STATE, dto.isSignaling());
    return support.hiDiscoverySet(deviceId, attributes);
  }
}
