package com.brarilix.southbound.gateway.protocol.icmp.linux;

import com.brarilix.southbound.gateway.protocol.icmp.CmdLineExecutor;
import com.brarilix.southbound.gateway.protocol.icmp.CmdLineExecutor.CmdResult;
import com.brarilix.southbound.gateway.protocol.icmp.PingResult;
import com.brarilix.southbound.gateway.protocol.icmp.Pinger;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Pings through the OS ping command (iputils) and reads the MAC address from the kernel's IPv4
 * neighbour table. The command blocks, so the work runs on the bounded elastic scheduler.
 */
@Slf4j
public class LinuxPinger implements Pinger {

  static final Path NEIGHBOUR_TABLE = Path.of("/proc/net/arp");

  // one echo reply line of ping -n; CmdLineExecutor joins the lines without a separator
  private static final Pattern REPLY = Pattern.compile("bytes from (\\S+): icmp_seq=\\d+ ttl=\\d+ time=([\\d.]+) ms");

  @Override
  public Mono<PingResult> ping(InetAddress ip, long timeout) {
    return execute(ip, timeout, 1);
  }

  @Override
  public Mono<PingResult> ping(InetAddress ip, long timeout, int count) {
    validatePingParams(ip, timeout, count);
    return execute(ip, timeout, count);
  }

  private Mono<PingResult> execute(InetAddress ip, long timeout, int count) {
    // ping waits in whole seconds; the C locale keeps its output parseable
    final String[] cmd = {"env", "LC_ALL=C", "ping", "-n", "-c", String.valueOf(count),
        "-W", String.valueOf(Math.max(1, timeout / 1000)), ip.getHostAddress()};
    // The MAC is read after the ping, which has just refreshed the neighbour entry.
    return CmdLineExecutor.execute(cmd)
        .map(cmdResult -> getResultFromPingOutput(ip, cmdResult))
        .zipWith(findMacAddress(ip), (pingResult, mac) -> {
          pingResult.setMacAddress(mac);
          return pingResult;
        })
        .subscribeOn(Schedulers.boundedElastic());
  }

  /**
   * Only replies from the pinged address count; their times are averaged and truncated to whole
   * ms, as WindowsPinger does. Without a reply the result keeps PingResult's defaults.
   */
  static PingResult getResultFromPingOutput(InetAddress ip, CmdResult cmdResult) {
    PingResult result = new PingResult(ip);
    Matcher reply = REPLY.matcher(cmdResult.output);
    double sum = 0;
    int replies = 0;
    while (reply.find()) {
      if (isAddress(reply.group(1), ip)) {
        sum += Double.parseDouble(reply.group(2));
        replies++;
      }
    }
    if (replies > 0) {
      result.setResponseTime((long) (sum / replies));
    }
    return result;
  }

  private static boolean isAddress(String text, InetAddress ip) {
    try {
      return InetAddress.getByName(text).equals(ip);
    } catch (UnknownHostException e) {
      return false;
    }
  }

  @Override
  public Mono<String> findMacAddress(InetAddress ip) {
    // The table holds IPv4 neighbours only, so IPv6 yields an empty MAC, as on Windows.
    if (ip instanceof Inet6Address) {
      return Mono.just("");
    }
    return Mono.fromCallable(() -> {
      try {
        return getMacFromNeighbourTable(ip, Files.readAllLines(NEIGHBOUR_TABLE));
      } catch (IOException e) {
        log.debug("cannot read " + NEIGHBOUR_TABLE, e);
        return "";
      }
    });
  }

  /**
   * Lines read "IP address, HW type, Flags, HW address, Mask, Device"; an incomplete entry (flags
   * 0x0) has no MAC. The MAC is given in upper case, e.g. "00:1A:2B:3C:4D:5E".
   */
  static String getMacFromNeighbourTable(InetAddress ip, List<String> lines) {
    for (String line : lines) {
      String[] columns = line.trim().split("\\s+");
      if (columns.length >= 4 && columns[0].equals(ip.getHostAddress()) && !"0x0".equals(columns[2])) {
        return columns[3].toUpperCase();
      }
    }
    return "";
  }
}
