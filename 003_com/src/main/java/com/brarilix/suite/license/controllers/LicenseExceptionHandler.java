/*
 * Converts any LicenseException thrown by a controller into an ErrorMessage body and logs it at
 * error level.
 */
package com.brarilix.suite.license.controllers;

import com.brarilix.planner.controllers.model.ErrorMessage;
import com.brarilix.suite.LicenseException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.ServerWebExchange;

@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE)
@RestControllerAdvice
public class LicenseExceptionHandler {

  @ExceptionHandler(LicenseException.class)
  public ResponseEntity<ErrorMessage> handleLicenseException(LicenseException ex, ServerWebExchange exchange) {
    ServerHttpRequest request = exchange.getRequest();
    String path = request.getPath().value();
    String method = request.getMethod().name();

    log.error("Request failed", ex);

    // The HTTP status is always 400, and the exception's own status appears only inside the body;
    // the location reads like "PUT /license".
    return ResponseEntity.badRequest().body(
        new ErrorMessage(ex.getKey(), ex.getStatus().value(), ex.getMessage(), ex.getStatus(), String.join(" ", method, path)));
  }
}
