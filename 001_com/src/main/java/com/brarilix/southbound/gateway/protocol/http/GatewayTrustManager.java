package com.brarilix.southbound.gateway.protocol.http;

import java.net.InetAddress;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.UUID;

import javax.net.ssl.TrustManager;

/**
 * A pinned fingerprint is accepted only together with the address it was added for. It holds only
 * until its request id is removed.
 */
public interface GatewayTrustManager extends TrustManager {

    /**
     * add fingerprint for the request
     * @param host device address
     * @param requestId request id
     * @param fingerprint accepted fingerprint
     */
    void addFingerprint(InetAddress host, UUID requestId, String fingerprint);

    /**
     * remove fingerprint of the request
     * @param requestId request id
     */
    void removeFingerprint(UUID requestId);

    /**
     * Creates a thumbprint representation of a X509 Certificate based on the set hash algorithm.
     * @param x509Cert X509 certificate
     * @return optional thumbprint as hexadecimal bytes
     */
    Optional<String> makeThumbprint(X509Certificate x509Cert);

    /**
     * Returns the certificate info for certificate chain
     * @param certs X509 certificates
     * @return certificate info
     */
    CertificateInfo getCertificateInfo(Certificate[] certs);

}
