package com.brarilix.southbound.gateway.protocol.icmp;

import java.net.InetAddress;

import lombok.Data;

/**
 * The outcome of pinging one address. A response time means a reply (RESPONSE); a MAC address
 * without a reply means the host answered ARP only (ARP).
 */
@Data
public class PingResult {

    private final InetAddress address;
    private long responseTime;
    private String macAddress = "";
    private Status status = Status.NO_RESPONSE;

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
        this.status = Status.RESPONSE;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        if (status != Status.RESPONSE && macAddress != null && !macAddress.isEmpty()) {
            status = Status.ARP;
        }
    }

    public enum Status {
        RESPONSE, ARP, NO_RESPONSE
    }
}
