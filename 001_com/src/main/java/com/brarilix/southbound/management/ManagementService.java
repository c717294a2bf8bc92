/*
 * Exposes the blocking NetworkInterfaceService as Monos. fromCallable holds each query back until
 * subscription, subscribeOn moves it onto the bounded elastic scheduler, and the interface list
 * comes back as DTOs built by toDto.
 */
package com.brarilix.southbound.management;

import com.brarilix.southbound.gateway.management.NetworkInterface;
import com.brarilix.southbound.gateway.management.NetworkInterfaceService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * The gateway's network interface service, reactive: each call runs when subscribed, off the
 * caller's thread.
 */
@Service
public class ManagementService {

  private final NetworkInterfaceService networkInterfaceService;

  public ManagementService(@Autowired NetworkInterfaceService networkInterfaceService) {
    this.networkInterfaceService = networkInterfaceService;
  }

  /**
   * Each interface is mapped in the order the service returns them. An exception from the service
   * reaches the subscriber as an error signal, not as a throw.
   */
  public Mono<List<NetworkInterfaceDto>> getNetworkInterfaces() {
    return Mono.fromCallable(() -> networkInterfaceService.getNetworkInterfaces().stream()
            .map(ManagementService::toDto)
            .toList())
        .subscribeOn(Schedulers.boundedElastic());
  }

  /**
   * If the service returns null, the Mono completes empty, because fromCallable treats a null
   * result as no value.
   */
  public Mono<Integer> getNetworkInterfaceIndex(String interfaceName) {
    return Mono.fromCallable(() -> networkInterfaceService.getNetworkInterfaceIndex(interfaceName))
        .subscribeOn(Schedulers.boundedElastic());
  }

  /**
   * Copies each field by hand, so a field added to both types also needs a line here.
   */
  private static NetworkInterfaceDto toDto(NetworkInterface nif) {
    var dto = new NetworkInterfaceDto();
    dto.setIndex(nif.getIndex());
    dto.setName(nif.getName());
    dto.setDescription(nif.getDescription());
    dto.setIpAddress(nif.getIpAddress());
    dto.setPrefixLength(nif.getPrefixLength());
    dto.setMacAddress(nif.getMacAddress());
    return dto;
  }
}
