/*
 * Server certificate checks run the JVM's default PKIX validation first. When that fails on a TLS
 * socket or engine, they fall back to fingerprints pinned per request: the failure is accepted if
 * the end certificate's hash, paired with the peer's resolved address, matches an entry added
 * through addFingerprint. Callers must pin before the handshake and remove the entry afterwards,
 * since all entries live in one map guarded by the instance lock. Rejections become
 * CertificateReasonException with host, self-signed or unknown-CA flags. Client checks, the
 * two-argument server check and getAcceptedIssuers only delegate.
 */
package com.brarilix.southbound.gateway.protocol.http;

import jakarta.xml.bind.DatatypeConverter;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Custom Trust manager which
 * - accepts a failed server check if the end certificate matches a pinned fingerprint for the host
 * - otherwise throws specialized exceptions (host mismatch, self signed, unknown CA)
 * In order to utilize the functionality of the java interface (default) checks, makes use of a delegate manager
 * which is configured via {@link TrustManagerFactory}
 */

@Component
public class GatewayTrustManagerImpl extends X509ExtendedTrustManager implements GatewayTrustManager {

    /**
     * Name passed to MessageDigest.getInstance for every thumbprint; an unknown name makes
     * makeThumbprint return empty, so no pinned fingerprint can match.
     */
    @Value("${pg.hash_alg}")
    private String hashAlgorithm;

    /**
     * PKIX delegate chosen in the constructor; every trust check starts with it.
     */
    private X509ExtendedTrustManager pkixTrustManager;

    // <key = requestId, value=(fingerprint, address)>
    private final Map<UUID, AbstractMap.SimpleEntry<String, InetAddress>> cache = new HashMap<>();

    /**
     * Initializing the factory with a null KeyStore makes it use the JVM's default trust anchors;
     * the loop keeps the first X509ExtendedTrustManager the factory returns.
     */
    public GatewayTrustManagerImpl() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init((KeyStore) null);

        TrustManager tms[] = tmf.getTrustManagers();

        for (TrustManager tm : tms) {
            // the extended manager supports both socket and engine checks
            if (tm instanceof X509ExtendedTrustManager x509TrustManager) {
                pkixTrustManager = x509TrustManager;
                return;
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        pkixTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        pkixTrustManager.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        pkixTrustManager.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Without a socket or engine there is no handshake session to read the peer from, so no
        // fingerprint fallback is tried on this path.
        pkixTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {

        // Only a failed default check reaches the fingerprint fallback; a chain that passes
        // returns without consulting the cache.
        try {
            pkixTrustManager.checkServerTrusted(chain, authType, socket);
        } catch (CertificateException e) {
            // Plain sockets carry no TLS session or parameters, so the original failure is
            // rethrown.
            if (!(socket instanceof SSLSocket))
                throw e;

            SSLSocket sslSocket = (SSLSocket) socket;
            // While the handshake runs, the peer host comes from the handshake session; a null
            // session is rejected by the helper.
            SSLSession session = sslSocket.getHandshakeSession();
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            checkServerTrusted(chain, e, session, sslParameters);
        }
    }

    // decides whether a failed default check can be accepted through the pinned fingerprints
    private void checkServerTrusted(X509Certificate[] chain, CertificateException e, SSLSession session,
                                    SSLParameters sslParameters) throws CertificateException {

        if (session == null) {
            throw new CertificateException("No handshake session");
        }

        InetAddress address;
        try {
            // The peer host is resolved so it can be compared with the InetAddress stored with
            // each pinned fingerprint; an unresolvable host is reported as a host check failure.
            address = InetAddress.getByName(session.getPeerHost());
        } catch (UnknownHostException ex) {
            throw createUnknownHostException(chain);
        }

        // failure without cause, e.g. from the hostname check
        if (e.getCause() == null) {

            // hostname matches, so the original failure stands
            if (hostnameMatchCert(sslParameters, session)) {
                throw e;
            }

            // If not, we check if we are in cache
            if (!checkCache(chain, address)) {
                // On a cache hit execution falls through: the cause is null, so neither branch
                // below fires and the chain is accepted.
                throw createUnknownHostException(chain);
            }
        }

        // if PKIX exception it is either self signed or untrusted
        // both cases we need our cache of trusted certificates
        if (e.getCause() instanceof CertPathBuilderException) {
            // For example, a self-signed device certificate fails path building; if its hash and
            // the peer address match a pinned entry, the method returns and the handshake
            // proceeds.
            if (!checkCache(chain, address)) {
                throw createCertificateException(chain, sslParameters, session);
            }
        } else if (e.getCause() != null) {
            // any other failure (e.g. expired or revoked certificate) stands
            throw e;
        }

    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {

        try {
            pkixTrustManager.checkServerTrusted(chain, authType, engine);
        } catch (CertificateException e) {

            // Without an engine there is no handshake session, so the default failure stands.
            if (engine == null) {
                throw e;
            }

            SSLSession session = engine.getHandshakeSession();
            SSLParameters sslParameters = engine.getSSLParameters();

            checkServerTrusted(chain, e, session, sslParameters);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return pkixTrustManager.getAcceptedIssuers();
    }

    private CertificateReasonException createUnknownHostException(X509Certificate[] chain)  {
        // Sets only the host flag; used both for unresolvable peers and for hostname failures not
        // covered by a pinned fingerprint.
        CertificateReasonException sslException = new CertificateReasonException();
        sslException.setHostCheckFailed(true);
        sslException.setCertificateChain(chain);
        return sslException;
    }

    private CertificateReasonException createCertificateException(X509Certificate[] chain, SSLParameters sslParameters, SSLSession session) {
        CertificateReasonException sslException = new CertificateReasonException();
        sslException.setCertificateChain(chain);

        // The host flag is independent of the chain flags, so one rejection can report both a
        // hostname mismatch and a self-signed or unknown-CA chain.
        if (!hostnameMatchCert(sslParameters, session)) {
            sslException.setHostCheckFailed(true);
        }

        // Exactly one of selfsigned and unknownCA is set, as decided by isSelfSigned.
        if (isSelfSigned(chain)) {
            sslException.setSelfsigned(true);
        }
        else {
            sslException.setUnknownCA(true);
        }

        sslException.setCertificateChain(chain);

        return sslException;
    }

    private boolean hostnameMatchCert(SSLParameters params, SSLSession session) {

        // Hostname checking only counts as done when the parameters name an endpoint
        // identification algorithm; with none set this returns false, which sends a cause-less
        // failure to the cache check and sets the host flag in createCertificateException.
        String identityAlg = params.getEndpointIdentificationAlgorithm();
        boolean constructed = (identityAlg != null && identityAlg.length() != 0);

        if (!constructed) {
            return false;
        }

        // The default HTTPS hostname verifier compares the session's peer host with the names in
        // the certificate.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(session.getPeerHost(), session);
    }

    private boolean isSelfSigned(X509Certificate[] chain) {
        // A chain longer than one certificate is never treated as self signed; a single
        // certificate counts as self signed when it verifies with its own public key.
        if (chain.length > 1) {
            return false;
        }

        try {
            chain[0].verify(chain[0].getPublicKey());
        } catch (SignatureException esig) {
            return false;
        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException ex) {
            // only a signature mismatch rules out self signed
        }

        return true;
    }

    /**
     * Check if we are in cache and if the cache calculation matches the certificate
     * @param remoteChain remote certificate
     * @return if the certificate and host are cached and the certificate matches
     */
    private boolean checkCache(X509Certificate[] remoteChain, InetAddress address) {
        // compares the fingerprints of the end certificate with the pinned one
        Optional<String> hexFingerprint = makeThumbprint(remoteChain[0]);
        // A hashing failure yields false, so the caller takes its rejection path instead of
        // getting a different exception.
        return hexFingerprint.isPresent() && isFingerprintAccepted(address, hexFingerprint.get());
    }

    private synchronized boolean isFingerprintAccepted(InetAddress address, String fingerprint) {
        // SimpleEntry equality compares both fingerprint and address, so a fingerprint pinned for
        // one address does not match the same certificate seen from another; the lookup scans
        // every cached entry.
        return cache.containsValue(new AbstractMap.SimpleEntry<>(fingerprint, address));
    }

    @Override
    public synchronized void addFingerprint(InetAddress address, UUID requestId, @NonNull String fingerprint) {
        // Each request id holds one entry and re-adding replaces it; two requests may pin the same
        // pair independently, so removing one leaves the other in effect.
        cache.put(requestId, new AbstractMap.SimpleEntry<>(fingerprint, address));
    }

    @Override
    public synchronized void removeFingerprint(UUID requestId) {
        // Removing an id that is not present changes nothing.
        cache.remove(requestId);
    }

    @Override
    public Optional<String> makeThumbprint(X509Certificate x509Cert) {
        try {
            // A new digest is created per call, so concurrent handshakes never share MessageDigest
            // state.
            MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
            md.update(x509Cert.getEncoded());
            // The digest of the DER encoding is rendered as uppercase hex, e.g. 64 characters for
            // a 32-byte SHA-256 hash; pinned fingerprints must use the same form to match.
            String thumbprint = DatatypeConverter.printHexBinary(md.digest()).toUpperCase();
            return Optional.of(thumbprint);
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            return Optional.empty();
        }
    }

    @Override
    public CertificateInfo getCertificateInfo(Certificate[] certs) {
        // Only the first certificate is inspected; an empty array, a non-X509 entry or a hashing
        // failure throws IllegalArgumentException.
        if (certs.length == 0) {
            throw new IllegalArgumentException("certificate chain has length 0");
        }

        if (certs[0] instanceof X509Certificate x509Cert) {
            Optional<String> optThumbprint = makeThumbprint(x509Cert);

            if (optThumbprint.isEmpty()) {
                throw new IllegalArgumentException("exception while calculating the certificate");
            }

            String thumbprint = optThumbprint.get();

            try {
                // Validity is judged against the current time only, so this method never returns
                // REVOKED, UNVERIFIED or HTTP.
                x509Cert.checkValidity();
                return new CertificateInfo(thumbprint, CertificateInfo.Type.VALID);
            } catch (CertificateNotYetValidException e) {
                return new CertificateInfo(thumbprint, CertificateInfo.Type.NOT_YET_VALID);
            } catch (CertificateExpiredException e) {
                return new CertificateInfo(thumbprint, CertificateInfo.Type.EXPIRED);
            }

        } else throw new IllegalArgumentException("unknown certificate type: " + certs[0].getClass().getName());
    }

}
