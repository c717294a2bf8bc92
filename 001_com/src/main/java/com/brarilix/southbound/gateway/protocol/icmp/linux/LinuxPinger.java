package com.brarilix.southbound.gateway.protocol.icmp.linux;

import com.brarilix.southbound.gateway.protocol.icmp.PingResult;
import com.brarilix.southbound.gateway.protocol.icmp.Pinger;

import java.net.InetAddress;

import reactor.core.publisher.Mono;

/**
 * Every method fails inside the returned Mono instead of throwing, so callers only see the
 * UnsupportedOperationException once they subscribe.
 */
public class LinuxPinger implements Pinger {
  @Override
  public Mono<PingResult> ping(InetAddress ip, long timeout) {
    return Mono.error(new UnsupportedOperationException("not yet supported"));
  }

  @Override
  public Mono<PingResult> ping(InetAddress ip, long timeout, int count) {
    return Mono.error(new UnsupportedOperationException("not yet supported"));
  }

  @Override
  public Mono<String> findMacAddress(InetAddress ip) {
    return Mono.error(new UnsupportedOperationException("not yet supported"));
  }
}
