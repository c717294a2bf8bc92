/*
 * Converts exceptions thrown by the controllers into responses built with
 * ResponseEntity.badRequest(). Each ErrorMessage body carries a message key, a status code, the
 * message of the most specific cause, the status, and a request description. Spring picks the
 * handler whose exception type most closely matches what was thrown, and SouthboundException is
 * further split by its ErrorKey into specific message keys. Lowest precedence means any other
 * controller advice with an earlier order is consulted first.
 */
package com.brarilix.explorer.controllers;

import com.brarilix.explorer.services.IllegalDeviceOperationException;
import com.brarilix.explorer.services.IllegalDeviceStateException;
import com.brarilix.explorer.services.impl.Ipv4ConfigException;
import com.brarilix.planner.controllers.model.ErrorMessage;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.MultipleSouthboundException;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.ImplementationFailedException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.NestedExceptionUtils;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.ServerWebExchange;

@Slf4j
@RestControllerAdvice
@Order(Ordered.LOWEST_PRECEDENCE)
public class ExceptionHandler {

    @org.springframework.web.bind.annotation.ExceptionHandler(IllegalDeviceStateException.class)
    public ResponseEntity<Object> handleIllegalDeviceStateException(IllegalDeviceStateException ex,
            ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        // The method name and path are joined with a space, so a failed PUT to /devices/42/signal
        // is reported as "PUT /devices/42/signal".
        String method = request.getMethod().name();
        // getMostSpecificCause returns the deepest nested cause, or the exception itself when it
        // has none, so the client sees the underlying message rather than a wrapper's.
        return ResponseEntity.badRequest()
                .body(new ErrorMessage("device.illegal.state", HttpStatus.BAD_REQUEST.value(),
                        NestedExceptionUtils.getMostSpecificCause(ex).getMessage(), HttpStatus.BAD_REQUEST,
                        String.join(" ", method,
                                request.getPath().value())));
    }

    @org.springframework.web.bind.annotation.ExceptionHandler(IllegalDeviceOperationException.class)
    public ResponseEntity<Object> handleIllegalDeviceOperationException(IllegalDeviceOperationException ex,
            ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        String method = request.getMethod().name();
        // Same shape as the state handler, differing only in the device.illegal.operation key.
        return ResponseEntity.badRequest()
                .body(new ErrorMessage("device.illegal.operation", HttpStatus.BAD_REQUEST.value(),
                        NestedExceptionUtils.getMostSpecificCause(ex).getMessage(), HttpStatus.BAD_REQUEST,
                        String.join(" ", method,
                                request.getPath().value())));
    }

    @org.springframework.web.bind.annotation.ExceptionHandler(Ipv4ConfigException.class)
    public ResponseEntity<Object> handleIpv4ConfigException(Ipv4ConfigException ex, ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        String method = request.getMethod().name();
        // Unlike the fixed keys in the other handlers, the message key comes from the exception
        // itself, so each IPv4 configuration error reports its own key.
        return ResponseEntity.badRequest()
                .body(new ErrorMessage(ex.getKey(), HttpStatus.BAD_REQUEST.value(),
                        NestedExceptionUtils.getMostSpecificCause(ex).getMessage(), HttpStatus.BAD_REQUEST,
                        String.join(" ", method, request.getPath().value())));
    }

    @org.springframework.web.bind.annotation.ExceptionHandler(ImplementationFailedException.class)
    public ResponseEntity<Object> handleImplementationFailedException(ImplementationFailedException e,
            ServerWebExchange exchange) {
        // Reuses the device.illegal.operation key, and its last field holds only the path, without
        // the HTTP method.
        return ResponseEntity.badRequest()
                .body(new ErrorMessage("device.illegal.operation", HttpStatus.BAD_REQUEST.value(),
                        NestedExceptionUtils.getMostSpecificCause(e).getMessage(), HttpStatus.BAD_REQUEST,
                        exchange.getRequest()
                                .getPath()
                                .value()));
    }

    @org.springframework.web.bind.annotation.ExceptionHandler(SouthboundException.class)
    public ResponseEntity<Object> handleSouthboundException(SouthboundException e, ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        String method = request.getMethod().name();
        // The ErrorKey constants sit on the left of equals, so a null key never throws; it falls
        // through every branch to the generic error.internal response. Three keys share the
        // error.argument message key.
        if (ErrorKey.UNAUTHORIZED.equals(e.getKey()) || ErrorKey.FAILED.equals(e.getKey())
                || ErrorKey.BAD_ARGUMENT.equals(e.getKey())) {
            return ResponseEntity.badRequest()
                    .body(new ErrorMessage("error.argument", HttpStatus.BAD_REQUEST.value(),
                            NestedExceptionUtils.getMostSpecificCause(e).getMessage(), HttpStatus.BAD_REQUEST,
                            String.join(" ", method,
                                    request.getPath().value())));
        }
        // Each branch tests a distinct key, so at most one matches and their order does not change
        // the outcome.
        if (ErrorKey.TIMEOUT.equals(e.getKey())) {
            return ResponseEntity.badRequest()
                    .body(new ErrorMessage("device.timeout", HttpStatus.BAD_REQUEST.value(),
                            NestedExceptionUtils.getMostSpecificCause(e).getMessage(), HttpStatus.BAD_REQUEST,
                            String.join(" ", method,
                                    request.getPath().value())));
        }
        // Upload, reboot and reload failures each map to their own message key; for example,
        // UPLOAD_FIRMWARE_FAILED becomes error.upload.firmware.
        if (ErrorKey.UPLOAD_CLI_SCRIPT_FAILED.equals(e.getKey())) {
            return ResponseEntity.badRequest()
                    .body(new ErrorMessage("error.upload.cli", HttpStatus.BAD_REQUEST.value(),
                            NestedExceptionUtils.getMostSpecificCause(e).getMessage(), HttpStatus.BAD_REQUEST,
                            String.join(" ", method,
                                    request.getPath().value())));
        }
        if (ErrorKey.UPLOAD_FIRMWARE_FAILED.equals(e.getKey())) {
            return ResponseEntity.badRequest()
                    .body(new ErrorMessage("error.upload.firmware", HttpStatus.BAD_REQUEST.value(),
                            NestedExceptionUtils.getMostSpecificCause(e).getMessage(), HttpStatus.BAD_REQUEST,
                            String.join(" ", method,
                                    request.getPath().value())));
        }
        if (ErrorKey.REBOOT_FAILED.equals(e.getKey())) {
            return ResponseEntity.badRequest()
                    .body(new ErrorMessage("error.reboot", HttpStatus.BAD_REQUEST.value(),
                            NestedExceptionUtils.getMostSpecificCause(e).getMessage(), HttpStatus.BAD_REQUEST,
                            String.join(" ", method,
                                    request.getPath().value())));
        }
        if (ErrorKey.RELOAD_FAILED.equals(e.getKey())) {
            return ResponseEntity.badRequest()
                    .body(new ErrorMessage("error.reload", HttpStatus.BAD_REQUEST.value(),
                            NestedExceptionUtils.getMostSpecificCause(e).getMessage(), HttpStatus.BAD_REQUEST,
                            String.join(" ", method,
                                    request.getPath().value())));
        }


        // Any other key, including null, is reported as error.internal with the body's status
        // fields set to 500, and the last field holds only the path.
        return ResponseEntity.badRequest()
                .body(new ErrorMessage("error.internal",
                        HttpStatus.INTERNAL_SERVER_ERROR.value(),
                        NestedExceptionUtils.getMostSpecificCause(e).getMessage(), HttpStatus.INTERNAL_SERVER_ERROR,
                        exchange.getRequest().getPath().value()));
    }

    @org.springframework.web.bind.annotation.ExceptionHandler(MultipleSouthboundException.class)
    public ResponseEntity<Object> handleMultipleSoutboundExceptions(MultipleSouthboundException e,
            ServerWebExchange exchange) {
        // A MultipleSouthboundException gets the same generic error.internal body, with the
        // message taken from the most specific cause of the exception.
        return ResponseEntity.badRequest()
                .body(new ErrorMessage("error.internal",
                        HttpStatus.INTERNAL_SERVER_ERROR.value(),
                        NestedExceptionUtils.getMostSpecificCause(e).getMessage(), HttpStatus.INTERNAL_SERVER_ERROR,
                        exchange.getRequest().getPath().value()));
    }

}
