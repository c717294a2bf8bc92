/*
 * Checks how pingResult2IcmpResponse maps a PingResult. A result with only a MAC address gives
 * alive false and arpOnly true. One that also has a response time gives alive true, arpOnly false,
 * and that time as replyDelay.
 */
package com.brarilix.southbound.gateway.protocol.icmp;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetAddress;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class IcmpHandlerTest {

  @Test
  void aMacWithoutReplyIsArpOnlyAndAReplyIsAlive() throws Exception {
    PingResult arp = new PingResult(InetAddress.getByName("10.99.0.2"));
    arp.setMacAddress("AA:BB:CC:DD:EE:02");
    IcmpResponse arpResponse = IcmpHandler.pingResult2IcmpResponse(UUID.randomUUID(), arp);
    assertThat(arpResponse.isAlive()).isFalse();
    assertThat(arpResponse.isArpOnly()).isTrue();

    PingResult reply = new PingResult(InetAddress.getByName("10.99.0.2"));
    // Both results carry the same MAC, so the response time alone switches the answer from
    // ARP-only to alive.
    reply.setResponseTime(3);
    reply.setMacAddress("AA:BB:CC:DD:EE:02");
    IcmpResponse replyResponse = IcmpHandler.pingResult2IcmpResponse(UUID.randomUUID(), reply);
    assertThat(replyResponse.isAlive()).isTrue();
    assertThat(replyResponse.isArpOnly()).isFalse();
    assertThat(replyResponse.getReplyDelay()).isEqualTo(3);
  }
}
