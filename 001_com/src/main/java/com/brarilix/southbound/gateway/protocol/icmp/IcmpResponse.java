/*
 * Result of pinging one address, built by IcmpHandler from a PingResult and tied to its request
 * through the id passed to Response.
 */
package com.brarilix.southbound.gateway.protocol.icmp;

import com.brarilix.southbound.gateway.protocol.Response;

import java.net.InetAddress;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class IcmpResponse extends Response {
    private final InetAddress ipAddress;
    /**
     * The PingResult response time after narrowing to int.
     */
    private final int replyDelay;
    private final boolean alive;
    /**
     * True only for an ARP status, which always comes with alive false.
     */
    private final boolean arpOnly;
    private final String macAddress;

    public IcmpResponse(UUID requestId, InetAddress ipAddress, int replyDelay, boolean alive, boolean arpOnly, String macAddress) {
        super(requestId);
        this.ipAddress = ipAddress;
        this.replyDelay = replyDelay;
        this.alive = alive;
        this.arpOnly = arpOnly;
        this.macAddress = macAddress;
    }
}
