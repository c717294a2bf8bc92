/*
 * Request for the "icmp" protocol naming the address to ping, a timeout and a ping count. The
 * one-argument constructor fills in 3 pings and a 4000 ms timeout.
 */
package com.brarilix.southbound.gateway.protocol.icmp;

import com.brarilix.southbound.gateway.protocol.Request;

import java.net.InetAddress;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class IcmpRequest extends Request {

    public static final String PROTOCOL_ICMP = "icmp";

    public static final int  DEFAULT_PING_COUNT = 3;
    /**
     * Value in milliseconds; it clears the 1000 ms minimum enforced by Pinger.validatePingParams.
     */
    public static final long DEFAULT_PING_TIMEOUT = 4000;

    private final InetAddress ipAddress;
    private final long timeout;
    private final int count;

    // for JSON: the defaults, then Jackson sets the fields given
    private IcmpRequest() {
        this(null);
    }

    public IcmpRequest(InetAddress ipAddress) {
        this(ipAddress, DEFAULT_PING_TIMEOUT, DEFAULT_PING_COUNT);
    }

    public IcmpRequest(InetAddress ipAddress, long timeout, int count){
        this.ipAddress = ipAddress;
        this.timeout = timeout;
        this.count =count;
    }

    @Override
    public String getProtocol() {
        return PROTOCOL_ICMP;
    }
}
