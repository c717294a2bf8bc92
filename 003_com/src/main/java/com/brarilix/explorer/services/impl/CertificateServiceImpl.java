package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.model.CertificateInfo;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.services.CertificateService;

import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps accepted certificates per MAC address in memory, plus two global acceptance flags. Nothing
 * here persists them.
 */
@Service
@Slf4j
public class CertificateServiceImpl implements CertificateService {

    /**
     * Keyed by device MAC address. getCertificateCache returns this same map, so changes made
     * through it affect isFingerprintAccepted.
     */
    private final Map<String, CertificateInfo> cache = new HashMap<>();
    private boolean acceptSelfSignedCertificates;
    private boolean acceptUnencryptedConnections;

    /**
     * Store given certificate.
     * @param device which will be updated
     * @param certificate to be stored
     */
    @Override
    public void acceptCertificate(Device device, CertificateInfo certificate) {
        cache.put(device.getMacAddress(), certificate);
    }

    /**
     * For given boolean all self signed certificates will be accepted. Otherwise will be blocked.
     * @param acceptAll accept all certificates or not
     */
    @Override
    public void acceptAllCertificates(Boolean acceptAll) {
        // Unboxing a null Boolean here throws NullPointerException.
        this.acceptSelfSignedCertificates = acceptAll;
    }

    /**
     * For given boolean unencrypted connections will be accepted. Otherwise will be blocked.
     * @param acceptUnencrypted accept unencrypted connections or not
     */
    @Override
    public void acceptUnencryptedConnections(Boolean acceptUnencrypted) {
        this.acceptUnencryptedConnections = acceptUnencrypted;
    }

    /**
     * Verify device certificate. Result is true if device TLS certificate is present and certificate returned with southbound device (thumbprint) is the same.
     * @param device which certificate will be verified
     * @param certificateFingerprint
     * @return certificate verified or not
     */
    @Override
    public boolean isFingerprintAccepted(Device device, String certificateFingerprint) {
        if (cache.containsKey(device.getMacAddress())) {
            CertificateInfo storedCertificate = cache.get(device.getMacAddress());

            // There are two ways to match. A missing fingerprint matches only a stored entry of
            // type HTTP. A present fingerprint must equal the stored thumbprint.
            if ((certificateFingerprint == null && storedCertificate.getType().equals(CertificateInfo.CertificateInfoType.HTTP))
                    || (certificateFingerprint != null && certificateFingerprint.equals(storedCertificate.getThumbprint()))) {
                return true;
            } else {
                // A mismatch evicts the stored entry. A later call with the correct fingerprint
                // therefore returns false until acceptCertificate stores it again.
                cache.remove(device.getMacAddress());
            }
        }

        return false;
    }

    /**
     * Get hash map where key is MAC address of device and HTTPS certificate info is value.
     * @return certificate cache
     */
    @Override
    public Map<String, CertificateInfo> getCertificateCache() {
        return cache;
    }

    /**
     * Create thumbprint for given certificate. Thumbprint is calculated from first certificate in certificate chain.
     * @param certs certificate chain
     * @return certificate thumbprint
     * @throws IllegalArgumentException if certificate doesn't have proper format or is invalid
     */
    @Override
    public CertificateInfo getThumbprint(Certificate[] certs) throws IllegalArgumentException {
        // A null array throws NullPointerException here, not IllegalArgumentException.
        if (certs.length == 0) {
            log.warn("Certificate chain has length 0");
            throw new IllegalArgumentException("certificate chain has length 0");
        }

        // Only the leaf certificate at index 0 is examined. The rest of the chain is not checked
        // here.
        if (certs[0] instanceof X509Certificate) {
            X509Certificate x509Cert = (X509Certificate)certs[0];
            Optional<String> thumbprint = makeThumbprint(x509Cert);
            if (thumbprint.isPresent()) {
                try {
                    // Validity is checked against the current time. Expired and not-yet-valid
                    // certificates still return their thumbprint, with the type recording why, so
                    // the caller decides.
                    x509Cert.checkValidity();
                    return new CertificateInfo(thumbprint.get(), CertificateInfo.CertificateInfoType.VALID);
                }catch (CertificateExpiredException cee) {
                    log.warn("Certificate expired for issuer " + x509Cert.getIssuerX500Principal().getName());
                    return new CertificateInfo(thumbprint.get(), CertificateInfo.CertificateInfoType.EXPIRED);
                }catch (CertificateNotYetValidException e) {
                    log.warn("Certificate is not yet valid for device " + x509Cert.getIssuerX500Principal().getName());
                    return new CertificateInfo(thumbprint.get(), CertificateInfo.CertificateInfoType.NOT_YET_VALID);
                }
            }
        } else {
            log.warn("Unknown certificate type");
        }

        // Reached when the leaf is not X.509 or no thumbprint could be made from it.
        throw new IllegalArgumentException("Could not get a thumbprint");
    }

    @Override
    public boolean isAcceptSelfSignedCertificates() {
        return acceptSelfSignedCertificates;
    }

    @Override
    public boolean isAcceptUnencryptedConnections() {
        return acceptUnencryptedConnections;
    }
}
