/*
 * Puts the DTO's name under SYSTEM_NAME in a one-entry HiDiscovery attribute map and passes it
 * with the device id to FunctionBlockSupport; it only sets and reads nothing back.
 */
package com.brarilix.southbound.functionblocks.systemname;

import com.brarilix.southbound.functionblocks.FunctionBlockSupport;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryRequest.DeviceAttribute;

import java.util.EnumMap;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Sets the device's system name through HiDiscovery.
 */
@Component
public class SystemNameFunctionBlock {

  private final FunctionBlockSupport support;

  public SystemNameFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<Void> setData(UUID deviceId, SystemNameDto dto) {
    var attributes = new EnumMap<DeviceAttribute, Object>(DeviceAttribute.class);
    // A null sysName is put as it is, since EnumMap accepts null values.
    attributes.put(DeviceAttribute.SYSTEM_NAME, dto.getSysName());
    return support.hiDiscoverySet(deviceId, attributes);
  }
}
