/*
 * Holds one Prosoft device's MAC, IP address, port, netmask and scheme; the no-argument
 * constructor leaves the type as HTTP.
 */
package com.brarilix.southbound.gateway.protocol.prosoft;

import java.net.InetAddress;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProsoftAddress {
    private String macAddress;
    private InetAddress ipAddress;
    private int port;
    private Type type = Type.HTTP;
    private InetAddress netmask;

    public enum Type {HTTP, HTTPS}
}
