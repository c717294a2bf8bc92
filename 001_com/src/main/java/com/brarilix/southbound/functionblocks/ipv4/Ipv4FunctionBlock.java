/*
 * Writes the IPv4 address, prefix length and gateway through a HiDiscovery SET, which needs the
 * device's HiDiscovery configuration.
 */
package com.brarilix.southbound.functionblocks.ipv4;

import com.brarilix.southbound.functionblocks.FunctionBlockSupport;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryRequest.DeviceAttribute;

import java.util.EnumMap;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Sets the device's IPv4 address, prefix length and gateway through HiDiscovery.
 */
@Component
public class Ipv4FunctionBlock {

  private final FunctionBlockSupport support;

  public Ipv4FunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<Void> setData(UUID deviceId, Ipv4Dto dto) {
    // EnumMap iterates in DeviceAttribute declaration order and accepts null values, so a null
    // gateway is kept as an entry of its own.
    var attributes = new EnumMap<DeviceAttribute, Object>(DeviceAttribute.class);
    attributes.put(DeviceAttribute.IP_ADDRESS, dto.getIpAddress());
    attributes.put(DeviceAttribute.PREFIX_LENGTH, dto.getPrefixLength());
    attributes.put(DeviceAttribute.GATEWAY, dto.getGateway());
    return support.hiDiscoverySet(deviceId, attributes);
  }
}
