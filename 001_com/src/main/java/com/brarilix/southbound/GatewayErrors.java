package com.brarilix.southbound;

import com.brarilix.southbound.gateway.protocol.Response;
import com.brarilix.southbound.gateway.protocol.error.ErrorResponse;
import com.brarilix.southbound.gateway.protocol.error.MultipleErrorResponse;

import java.util.List;
import java.util.Optional;

/**
 * Turns the error elements of the gateway's answers into southbound exceptions: an ErrorResponse
 * into a SouthboundException with the same key name, message and additional info, a
 * MultipleErrorResponse into a MultipleSouthboundException.
 */
public final class GatewayErrors {

  private GatewayErrors() {
  }

  /**
   * The exception an error element stands for, or empty for any other response.
   */
  public static Optional<RuntimeException> toException(Response response) {
    if (response instanceof ErrorResponse error) {
      return Optional.of(toException(error));
    } else if (response instanceof MultipleErrorResponse errors) {
      return Optional.of(new MultipleSouthboundException(
          Optional.ofNullable(errors.getErrors()).orElse(List.of()).stream().map(GatewayErrors::toException).toList()));
    }
    return Optional.empty();
  }

  public static SouthboundException toException(ErrorResponse error) {
    var exception = new SouthboundException(error.getMessage(),
        error.getKey() == null ? ErrorKey.EXCEPTION : ErrorKey.valueOf(error.getKey().name()));
    Optional.ofNullable(error.getAdditionalInfo()).ifPresent(exception.getAdditionalInfo()::addAll);
    return exception;
  }
}
