/*
 * Package-private static helpers that copy an address's raw bytes into the JNA structures the echo
 * calls take. The private constructor prevents instances.
 */
package com.brarilix.southbound.gateway.protocol.icmp.windows;

import com.brarilix.southbound.gateway.protocol.icmp.windows.WinIpHlpDll.Ip6SockAddrByRef;
import com.brarilix.southbound.gateway.protocol.icmp.windows.WinIpHlpDll.IpAddrByVal;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Converts Java addresses into the structures of {@link WinIpHlpDll}.
 */
public class WinIpHlp {

    private WinIpHlp() {
    }

    static IpAddrByVal toIpAddr(InetAddress address) {
        IpAddrByVal ipAddr = new IpAddrByVal();
        ipAddr.bytes = address.getAddress();
        return ipAddr;
    }

    static Ip6SockAddrByRef toIp6Addr(Inet6Address address) {
        Ip6SockAddrByRef sockAddr = new Ip6SockAddrByRef();
        sockAddr.bytes = address.getAddress();
        // Carries the zone into scopeId, so fe80::1%3 gives 3. getScopeId gives 0 when the address
        // has no zone.
        sockAddr.scopeId = address.getScopeId();
        return sockAddr;
    }
}
