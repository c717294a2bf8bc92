/*
 * Probes a device endpoint for its certificate and status, using an HTTP configuration passed in
 * rather than looked up by device.
 */
package com.brarilix.southbound.functionblocks.certificate;

import com.brarilix.southbound.functionblocks.FunctionBlockSupport;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Probes an endpoint of the device: its certificate and the status of the type's path.
 */
@Component
public class CertificateFunctionBlock {

  private final FunctionBlockSupport support;

  public CertificateFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<CertificateDto> getData(AgentConfigurationHttp configuration) {
    // The status is not checked against 2xx here, so an answer such as 401 is reported in the DTO
    // instead of failing; HttpStatusCode.valueOf turns the code into a status value.
    return support.certificate(configuration)
        .map(response -> new CertificateDto(response.getCertificate(), HttpStatusCode.valueOf(response.getStatus())));
  }
}
