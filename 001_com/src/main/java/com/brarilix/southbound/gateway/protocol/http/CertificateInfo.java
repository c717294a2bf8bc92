/*
 * Holds a certificate fingerprint paired with one validity verdict from the nested enum; Lombok
 * generates its accessors, equals and hashCode.
 */
package com.brarilix.southbound.gateway.protocol.http;

import lombok.Data;

@Data
public class CertificateInfo {

    private String fingerprint;

    private Type validity;

    public CertificateInfo() {}

    public CertificateInfo(String fingerprint, Type validity) {
        this.fingerprint = fingerprint;
        this.validity = validity;
    }

    public enum Type {
        VALID, EXPIRED, NOT_YET_VALID, REVOKED, UNVERIFIED, HTTP
    }

}
