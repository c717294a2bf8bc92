package com.brarilix.southbound.functionblocks.certificate;

import com.brarilix.southbound.gateway.protocol.http.CertificateInfo;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.http.HttpStatusCode;

/**
 * The device's certificate (fingerprint and validity) and the status its endpoint answered.
 */
@Data
@AllArgsConstructor
public class CertificateDto {
  private CertificateInfo fingerprint;
  private HttpStatusCode status;
}
