package com.brarilix.southbound.gateway.protocol.http;

import com.brarilix.southbound.gateway.protocol.Request;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class HttpRequest extends Request {

    public static final String PROTOCOL_HTTP = "http";

    /**
     * A certificate request only probes the device's certificate (fingerprint and validity) and
     * the status; it trusts any certificate and sends no body.
     */
    private boolean certificateRequest;

    /**
     * The pinned fingerprint of the device's end certificate (hex, upper case, of pg.hash_alg).
     */
    private String fingerprint;

    /**
     * Boxed, since the handler reads it through getSecure(): a secure request also fails on a
     * plain HTTP connection or a different fingerprint. True needs a fingerprint.
     */
    private Boolean secure = false;

    private InetAddress host;
    private String scheme = "https";
    /**
     * -1 is the scheme's default port.
     */
    private int port = -1;
    private String method = "GET";
    private String path = "/";
    private Map<String, List<String>> queryParams = new HashMap<>();

    private boolean basicAuth;
    private String username;
    private String password;
    private Map<String, String> headers;
    private String mediaType;
    private String body;

    /**
     * In ms, for each attempt.
     */
    private long timeout = 10_000;
    private int retries;

    @Override
    public String getProtocol() {
        return PROTOCOL_HTTP;
    }

    /**
     * The host as an URI host: an IPv6 address in brackets. The web client drops an IPv6 zone, so a
     * link-local host's zone is kept in LinkLocalScopes for the connect.
     */
    public String wrapHost() {
        if (host instanceof Inet6Address ip6) {
            LinkLocalScopes.remember(ip6);
        }
        return host instanceof Inet6Address ? "[" + host.getHostAddress() + "]" : host.getHostAddress();
    }
}
