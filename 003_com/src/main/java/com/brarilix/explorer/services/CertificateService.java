/*
 * Tracks which device certificates and fingerprints are accepted. It has global switches for
 * self-signed certificates and unencrypted connections, and exposes the certificate info cache
 * keyed by string. A default helper computes a fingerprint as uppercase hexadecimal SHA-256 over
 * the certificate's encoded bytes, which getThumbprint implementations can reuse.
 */
package com.brarilix.explorer.services;

import com.brarilix.explorer.model.CertificateInfo;
import com.brarilix.explorer.model.Device;

import jakarta.xml.bind.DatatypeConverter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Optional;

public interface CertificateService {
    String HASH_ALGORITHM = "SHA-256";

    void acceptCertificate(Device device, CertificateInfo certificateInfo);

    void acceptAllCertificates(Boolean acceptAll);

    void acceptUnencryptedConnections(Boolean accept);

    boolean isAcceptSelfSignedCertificates();

    boolean isAcceptUnencryptedConnections();

    boolean isFingerprintAccepted(Device device, String fingerprint);

    Map<String, CertificateInfo> getCertificateCache();

    /**
     * Turns a certificate chain into CertificateInfo; the declared IllegalArgumentException is the
     * failure channel callers should expect.
     */
    CertificateInfo getThumbprint(Certificate[] certificates) throws IllegalArgumentException;

    /**
     * Hashes the DER encoding from getEncoded with SHA-256 and returns hex text, so the 32 digest
     * bytes always give 64 characters. If the algorithm is unavailable or the certificate cannot
     * be encoded, the result is an empty Optional instead of an exception.
     */
    default Optional<String> makeThumbprint(X509Certificate cert) {
        try {
            final MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
            md.update(cert.getEncoded());
            return Optional.of(DatatypeConverter.printHexBinary(md.digest()).toUpperCase());
        } catch (final NoSuchAlgorithmException | CertificateEncodingException e) {
            return Optional.empty();
        }
    }
}
