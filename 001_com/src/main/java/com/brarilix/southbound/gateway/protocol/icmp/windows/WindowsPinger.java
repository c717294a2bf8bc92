/*
 * Pings IPv4 and IPv6 hosts through the Windows ICMP helper functions reached via JNA, and looks
 * up IPv4 MAC addresses by parsing `arp -a` output. Each ping call builds a Mono that does the
 * blocking native echo on this instance's own thread pool, then zips the result with the MAC
 * lookup so the returned PingResult carries both. Repeated pings run one after another on the same
 * pool thread and are folded into one averaged result by getResultFromResultList.
 */
package com.brarilix.southbound.gateway.protocol.icmp.windows;

import static com.brarilix.southbound.gateway.protocol.icmp.windows.WinIpHlpDll.dll;

import com.brarilix.southbound.gateway.protocol.icmp.CmdLineExecutor;
import com.brarilix.southbound.gateway.protocol.icmp.CmdLineExecutor.CmdResult;
import com.brarilix.southbound.gateway.protocol.icmp.PingResult;
import com.brarilix.southbound.gateway.protocol.icmp.Pinger;
import com.brarilix.southbound.gateway.protocol.icmp.windows.WinIpHlpDll.Icmp6EchoReply;
import com.brarilix.southbound.gateway.protocol.icmp.windows.WinIpHlpDll.IcmpEchoReply;
import com.brarilix.southbound.gateway.protocol.icmp.windows.WinIpHlpDll.Ip6SockAddrByRef;
import com.brarilix.southbound.gateway.protocol.icmp.windows.WinIpHlpDll.IpAddrByVal;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Slf4j
public class WindowsPinger implements Pinger {
    /**
     * Core and maximum pool size alike, so up to 100 blocking native pings can run at once;
     * further tasks wait in the unbounded queue.
     */
    private static final int MAX_PING_THREADS = 100;

    /**
     * Shared by every ping6 call on this instance as the source address argument of
     * Icmp6SendEcho2.
     */
    private final Ip6SockAddrByRef anyIp6SourceAddr = new Ip6SockAddrByRef();
    /**
     * Each WindowsPinger instance gets its own pool, so the blocking native calls never occupy
     * Reactor's shared schedulers.
     */
    private final Scheduler scheduler = Schedulers.fromExecutor(getThreadPool());


    /**
     * Threads idle for 5 seconds exit even though they are core threads, so an unused pinger holds
     * no threads.
     */
    private static synchronized ExecutorService getThreadPool() {
        final ThreadPoolExecutor tp = new ThreadPoolExecutor(MAX_PING_THREADS, MAX_PING_THREADS, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new DefaultThreadFactory());
        tp.allowCoreThreadTimeOut(true);
        return tp;
    }

    @Override
    public Mono<PingResult> ping(InetAddress ip, long timeout) {
        // One native echo per subscription; the address type alone picks the ICMPv4 or ICMPv6
        // path.
        return Mono.<PingResult>create(pingResultMonoSink -> {
                if (ip instanceof Inet4Address) {
                    pingResultMonoSink.success(ping4(ip, timeout));
                } else {
                    pingResultMonoSink.success(ping6((Inet6Address) ip, timeout));
                }
            }).zipWith(findMacAddress(ip), (pingResult, s) -> {
                pingResult.setMacAddress(s);
                return pingResult;
            }).cast(PingResult.class)
            .subscribeOn(scheduler);
    }

    @Override
    public Mono<PingResult> ping(InetAddress ip, long timeout, int count) {
        // The count variant checks its arguments first, so bad input throws before any Mono is
        // built.
        validatePingParams(ip, timeout, count);
        // The address family is fixed once here, so every attempt in the loop below uses the same
        // ICMP version.
        final IpV4Flag ipV4Flag = new IpV4Flag(true);
        if (ip instanceof Inet6Address) {
            ipV4Flag.setIpV4(false);
        }
        return Mono.<PingResult>create(pingResultMonoSink -> {
                final List<PingResult> results = new ArrayList<>();
                int counter = 0;
                // Attempts run back to back, each waiting up to timeout ms, so an unreachable host
                // takes about count × timeout ms.
                while (counter < count) {
                    counter++;
                    results.add(ipV4Flag.isIpV4() ? ping4(ip, timeout) : ping6((Inet6Address) ip, timeout));
                }
                pingResultMonoSink.success(getResultFromResultList(ip, results));
            }).zipWith(findMacAddress(ip), (pingResult, s) -> {
                pingResult.setMacAddress(s);
                return pingResult;
            }).cast(PingResult.class)
            .subscribeOn(scheduler);
    }

    /**
     * Averages only the attempts with status RESPONSE, truncated to whole ms. For example, replies
     * of 10, 11 and 20 ms plus one timeout give 41 / 3 = 13.67, stored as 13. With no successful
     * attempt the result keeps PingResult's defaults.
     */
    static PingResult getResultFromResultList(InetAddress ip, List<PingResult> results) {
        PingResult result = new PingResult(ip);
        List<PingResult> success = results.stream()
            .filter(oneTryResult -> PingResult.Status.RESPONSE == oneTryResult.getStatus())
            .toList();
        if (!success.isEmpty()) {
            result.setResponseTime(
                (long) success.stream().mapToLong(PingResult::getResponseTime).average().orElse(Double.NaN)
            );
        }
        return result;
    }

    private PingResult ping4(InetAddress ip, long timeout) {
        PingResult result = new PingResult(ip);
        Pointer handle = dll.IcmpCreateFile();
        if (handle == null) {
            log.error("Unable to create Windows native ICMP-4 handle");
            return result;
        }
        // The reply buffer holds the 32-byte echo data, one reply structure and 10 spare bytes.
        final int sendDataSize = 32;
        final int replyDataSize = sendDataSize + new IcmpEchoReply().size() + 10;
        Pointer sendData = new Memory(sendDataSize);
        // The payload is 32 zero bytes.
        sendData.clear(sendDataSize);
        Pointer replyData = new Memory(replyDataSize);
        try {
            IpAddrByVal ipaddr = WinIpHlp.toIpAddr(ip);
            int numReplies = dll.IcmpSendEcho(
                handle, ipaddr,
                sendData, (short) sendDataSize,
                null, replyData, replyDataSize,
                (int) timeout
            );
            IcmpEchoReply echoReply = new IcmpEchoReply(replyData);
            // A reply counts only if the call returned a reply with status 0 and it came from the
            // pinged address, so an ICMP error sent by another host is not taken as success.
            if (numReplies > 0 && echoReply.status == 0 && Arrays.equals(echoReply.address.bytes, ipaddr.bytes)) {
                result.setResponseTime(echoReply.roundTripTime);
            }
        } finally {
            // The handle is closed in finally, so a failing native call does not leave it open.
            dll.IcmpCloseHandle(handle);
        }
        return result;
    }

    private PingResult ping6(Inet6Address ip, long timeout) {
        PingResult result = new PingResult(ip);
        Pointer handle = dll.Icmp6CreateFile();
        if (handle == null) {
            log.error("Unable to create Windows native ICMP-6 handle");
            return result;
        }
        final int sendDataSize = 32;
        final int replyDataSize = sendDataSize + new Icmp6EchoReply().size() + 10;
        Pointer sendData = new Memory(sendDataSize);
        sendData.clear(sendDataSize);
        Pointer replyData = new Memory(replyDataSize);
        try {
            Ip6SockAddrByRef ipaddr = WinIpHlp.toIp6Addr(ip);
            // Event, APC routine and context are null, so the call is synchronous and returns once
            // a reply arrives or timeout ms pass.
            int numReplies = dll.Icmp6SendEcho2(
                handle,
                null, null, null,
                anyIp6SourceAddr, ipaddr,
                sendData, (short) sendDataSize,
                null, replyData, replyDataSize,
                (int) timeout
            );
            Icmp6EchoReply echoReply = new Icmp6EchoReply(replyData);
            // Same acceptance rule as ping4: a reply with status 0 from the target address itself.
            if (numReplies > 0 && echoReply.status == 0 && Arrays.equals(echoReply.addressBytes, ipaddr.bytes)) {
                result.setResponseTime(echoReply.roundTripTime);
            }
        } finally {
            dll.IcmpCloseHandle(handle);
        }
        return result;
    }


    @Override
    public Mono<String> findMacAddress(InetAddress ip) {
        if (ip instanceof Inet6Address) {
            return Mono.just("");
        }
        // Asks the OS ARP cache for the one address; IPv6 was answered above with an empty string.
        final String[] cmd = {"arp", "-a", ip.getHostAddress()};
        return CmdLineExecutor.execute(cmd).map(
            cmdRes -> getMacFromArpCommandResult(ip, cmdRes)
        );
    }

    static String getMacFromArpCommandResult(InetAddress ip, CmdResult cmdResult) {
        String mac = "";
        int start = cmdResult.output.indexOf(ip.getHostAddress() + " ");
        try {
            String[] s = cmdResult.output.substring(start)
                .split("[ ]+");
            mac = s[1].toUpperCase().replace("-", ":");
            // 17 characters is six hex pairs with five separators; any other token, such as a type
            // word, is dropped.
            if (mac.length() != 17) {
                // invalid mac
                mac = "";
            }
        } catch (Exception ignored) {
        }
        return mac;
    }

    /**
     * Names threads Windows-Ping-1, Windows-Ping-2 and so on; the counter is per factory, so each
     * pinger's pool starts again at 1.
     */
    static class DefaultThreadFactory implements ThreadFactory {
        final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Windows-Ping-" + threadNumber.getAndIncrement());
            if (t.isDaemon()) {
                t.setDaemon(true);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    /**
     * Mutable holder for the address family that the count variant decides before building its
     * Mono.
     */
    @Data
    static class IpV4Flag {
        boolean ipV4 = true;

        public IpV4Flag(boolean ipV4) {
            this.ipV4 = ipV4;
        }
    }
}
