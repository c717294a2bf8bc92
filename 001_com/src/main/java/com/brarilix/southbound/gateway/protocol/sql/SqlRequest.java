package com.brarilix.southbound.gateway.protocol.sql;

import com.brarilix.southbound.gateway.protocol.Request;

import java.net.InetAddress;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class SqlRequest extends Request {

    public static final String PROTOCOL_SQL = "sql";

    /**
     * Pinned fingerprint of the device certificate, accepted for host only.
     */
    private String fingerprint;
    private InetAddress host;
    /**
     * The device's MIB URL, e.g. https://host/mib.
     */
    private String url;
    /**
     * "user:password", passed to the connection for HTTP basic auth.
     */
    private String authentication;
    private String preparedStatement;
    /**
     * Bound in order as strings to the statement's placeholders.
     */
    private String[] values = new String[0];
    /**
     * In ms, like the gateway's other timeouts: the query timeout and the connect, login and
     * logout timeouts.
     */
    private int timeout = 10_000;

    @Override
    public String getProtocol() {
        return PROTOCOL_SQL;
    }
}
