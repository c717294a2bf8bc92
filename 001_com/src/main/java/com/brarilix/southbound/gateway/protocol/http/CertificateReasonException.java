/*
 * Certificate failure that carries the rejected chain plus flags telling callers whether the host
 * check failed and whether the chain was self signed or issued by an unknown CA; every flag starts
 * false.
 */
package com.brarilix.southbound.gateway.protocol.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CertificateReasonException extends CertificateException {

    private X509Certificate[] certificateChain;

    private boolean hostCheckFailed = false;

    private boolean selfsigned = false;

    private boolean unknownCA = false;

    public CertificateReasonException() {
        super();
    }

    public CertificateReasonException(String msg){
        super(msg);
    }

}
