/*
 * Pairs a certificate thumbprint with a type classifying it; Lombok generates accessors and
 * constructors.
 */
package com.brarilix.explorer.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CertificateInfo {
    private String thumbprint;
    private CertificateInfoType type;

    /**
     * Mixes validity states with connection failure outcomes.
     */
    public enum CertificateInfoType {
        NOT_AVAILABLE,
        VALID,
        EXPIRED,
        NOT_YET_VALID,
        NO_ROUTE,
        TIMEOUT,
        CONNECTION_REFUSED,
        TLS_ERROR,
        HTTP
    }
}
