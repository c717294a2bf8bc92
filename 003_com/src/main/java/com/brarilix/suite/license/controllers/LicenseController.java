/*
 * Exposes the licensing REST API under /license. Reads go to LicenseService and are mapped to
 * LicenseDto by the MapStruct mapper, while install and delete calls pass the service's own Mono
 * through. The controller also keeps an in-memory online-state override that the onlinestate PUT
 * sets and the onlinestate GET reports before asking the service.
 */
package com.brarilix.suite.license.controllers;

import com.brarilix.explorer.controllers.model.GenericDto;
import com.brarilix.suite.license.services.LicenseService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * The authority check applies to every endpoint in this class, so a caller without
 * MODULE_LICENSING is refused before any handler runs.
 */
@PreAuthorize("hasAuthority('MODULE_LICENSING')")
@RequestMapping("/license")
@RestController
public class LicenseController {

  @Autowired
  private LicenseService licenseService;

  @Autowired
  private LicenseMapper mapper;

  /**
   * Shared by all requests through the single controller bean; null means no override, so the real
   * state is reported. It is lost on restart.
   */
  private Boolean forcedOnlineState = null;

  @Operation(tags = "License", summary = "Retrieve licensing status for brarilix suite")
  @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
  public Mono<LicenseDto> getLicense() {
    // The service is called eagerly, when the method runs; only the mapping to LicenseDto happens
    // in the reactive chain.
    return Mono.just(licenseService.getLicense()).map(mapper::toLicenseDto);
  }

  @Operation(tags = "License", summary = "Retrieve no license status brarilix explorer")
  @GetMapping("/explorer/offline")
  public Mono<LicenseDto> getExplorerNoLicense() {
    return Mono.just(licenseService.getExplorerNoLicense()).map(mapper::toLicenseDto);
  }

  @Operation(tags = "License", summary = "Adding or modifying a license for brarilix suite")
  @PutMapping(produces = MediaType.APPLICATION_JSON_VALUE)
  public Mono<LicenseDto> modifyLicense(@RequestBody GenericDto<String> eid) {
    // The body's value is passed as the eid; the result comes from the service's Mono and is
    // mapped to a LicenseDto only if it emits.
    return licenseService.setLicence(eid.getValue()).map(mapper::toLicenseDto);
  }

  @Operation(tags = "License", summary = "Deleting a license from brarilix suite")
  @DeleteMapping(value = "/{eId}")
  public Mono<Void> deleteLicense(@PathVariable("eId") String eId) {
    return licenseService.deleteLicense(eId);
  }

  @Operation(tags = "License", summary = "Retrieve the endpoints of activated features of the brarilix suite")
  @GetMapping(value = "/endpoints")
  public Mono<List<String>> getEndpoints() {
    return Mono.just(licenseService.getEndpoints());
  }

  @Operation(tags = "License", summary = "Get the persisted fingerprint")
  @GetMapping("/fingerprint")
  public Mono<FingerPrintDto> getFingerprint() {
    return Mono.just(new FingerPrintDto(licenseService.getFingerprint()));
  }

  @Operation(tags = "License", summary = "Export the fingerprint xml file")
  @GetMapping("/fingerprint/xml")
  public Mono<ResponseEntity<String>> getFingerprintAsXML(ServerWebExchange exchange) {
    String fingerprintXML = licenseService.getFingerprintAsXML();

    // A missing fingerprint is sent as an empty file with content length 0 rather than failing.
    if (fingerprintXML == null) {
      fingerprintXML = "";
    }

    ServerHttpResponse response = exchange.getResponse();
    HttpHeaders headers = response.getHeaders();
    headers.set("Content-Type", "text/html");
    // The attachment disposition makes browsers save the body as fingerprint.xml instead of
    // showing it.
    headers.setContentDisposition(ContentDisposition.attachment().filename("fingerprint.xml").build());

    return Mono.just(ResponseEntity.ok().headers(headers).contentLength(fingerprintXML.length())
        .contentType(MediaType.APPLICATION_OCTET_STREAM).body(fingerprintXML));
  }

  @Operation(tags = "License", summary = "Add Offline License")
  @PutMapping("/offline")
  public Mono<LicenseDto> addOfflineLicense(@RequestBody GenericDto<String> licenseKey) {
    return licenseService.installLicenseFromKey(licenseKey.getValue()).map(mapper::toLicenseDto);
  }

  @Operation(tags = "License", summary = "Check connection state")
  @GetMapping("/onlinestate")
  public Mono<OnlineStateDto> getConnectionState() {
    // simulated online state overrides the real one
    if (forcedOnlineState != null) {
      return Mono.just(new OnlineStateDto(forcedOnlineState));
    }

    // Reached only when no override is set.
    return Mono.just(licenseService.getOnlineState());
  }
  
  @Operation(tags = "License", summary = "set connection state, to be used for testing")
  @PutMapping("/onlinestate")
  public Mono<Void> setOnlineState(@RequestBody GenericDto<String> onlineState) {
    String val = onlineState.getValue();
    // Matching is exact and case-sensitive: "online" forces true, "offline" forces false, and
    // anything else, including "Online" or a null value, clears the override.
    if ("online".equals(val)) {
      forcedOnlineState = Boolean.TRUE;
    } else if ("offline".equals(val)) {
      forcedOnlineState = Boolean.FALSE;
    } else {
      forcedOnlineState = null;
    }

    // Completes with no body once the field is updated.
    return Mono.empty();
  }

  @Operation(tags = "License", summary = "Get a license upgrade recommendation")
  @GetMapping("/recommendation")
  public Mono<GenericDto<String>> getLicenseRecommendation() {
    // The service's result is returned as is, with no mapping.
    return Mono.just(licenseService.getRecommendedLicense());
  }
}
