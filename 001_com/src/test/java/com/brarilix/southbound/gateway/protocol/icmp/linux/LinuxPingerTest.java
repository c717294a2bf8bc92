/*
 * Feeds LinuxPinger's static parsers with fixed text. Ping output yields a status and a
 * whole-millisecond response time, and neighbour-table lines yield an upper-case MAC for one
 * address.
 */
package com.brarilix.southbound.gateway.protocol.icmp.linux;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.southbound.gateway.protocol.icmp.CmdLineExecutor.CmdResult;
import com.brarilix.southbound.gateway.protocol.icmp.PingResult;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

class LinuxPingerTest {

  @Test
  void onlyRepliesOfThePingedAddressCountAndTheirAverageIsTruncated() throws Exception {
    InetAddress ip = InetAddress.getByName("10.99.0.2");
    // the lines as CmdLineExecutor joins them, without separators
    String output = "PING 10.99.0.2 (10.99.0.2) 56(84) bytes of data."
        + "64 bytes from 10.99.0.2: icmp_seq=1 ttl=64 time=1.90 ms"
        + "64 bytes from 10.99.0.20: icmp_seq=2 ttl=64 time=100 ms"
        + "64 bytes from 10.99.0.2: icmp_seq=3 ttl=64 time=2.95 ms"
        + "--- 10.99.0.2 ping statistics ---3 packets transmitted, 3 received";
    // The reply from the address that merely begins with the pinged one is ignored. The mean of
    // 1.90 and 2.95 is 2.425, truncated to 2; counting the 100 ms reply would have given 34.95,
    // truncated to 34.
    PingResult result = LinuxPinger.getResultFromPingOutput(ip, new CmdResult(output, 0));
    assertThat(result.getStatus()).isEqualTo(PingResult.Status.RESPONSE);
    assertThat(result.getResponseTime()).isEqualTo(2);

    String unreachable = "PING 10.99.0.2 (10.99.0.2) 56(84) bytes of data."
        + "From 10.99.0.1 icmp_seq=1 Destination Host Unreachable"
        + "--- 10.99.0.2 ping statistics ---1 packets transmitted, 0 received, +1 errors";
    // An unreachable message with exit code 1 and no replies gives NO_RESPONSE.
    assertThat(LinuxPinger.getResultFromPingOutput(ip, new CmdResult(unreachable, 1)).getStatus())
        .isEqualTo(PingResult.Status.NO_RESPONSE);
  }

  @Test
  void macComesFromACompleteNeighbourEntryOfExactlyThatAddress() throws Exception {
    // The header line must be skipped. Flags 0x2 mark a complete entry and 0x0 an incomplete one.
    List<String> table = List.of(
        "IP address       HW type     Flags       HW address            Mask     Device",
        "10.99.0.20       0x1         0x2         aa:bb:cc:dd:ee:20     *        d0",
        "10.99.0.3        0x1         0x0         00:00:00:00:00:00     *        d0",
        "10.99.0.2        0x1         0x2         aa:bb:cc:dd:ee:02     *        d0");
    // Only the row whose address matches exactly is used, and the MAC comes back upper-cased.
    assertThat(LinuxPinger.getMacFromNeighbourTable(InetAddress.getByName("10.99.0.2"), table))
        .isEqualTo("AA:BB:CC:DD:EE:02");
    // An incomplete entry yields an empty string instead of its MAC field.
    assertThat(LinuxPinger.getMacFromNeighbourTable(InetAddress.getByName("10.99.0.3"), table)).isEmpty();
  }
}
