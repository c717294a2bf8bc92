package com.brarilix.southbound;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Every southbound failure carries an ErrorKey. Errors the gateway reports keep its key, message
 * and additional info (for scans: the protocol, then the network interface).
 */
@Getter
public class SouthboundException extends RuntimeException {

  private final ErrorKey key;

  private final List<String> additionalInfo = new ArrayList<>();

  public SouthboundException(String message, ErrorKey key) {
    super(message);
    this.key = key;
  }

  public SouthboundException(Throwable cause, ErrorKey key) {
    super(cause);
    this.key = key;
  }

  /**
   * Prefixes the key to every message, as the gateway does: "key: TIMEOUT, message: ...".
   */
  @Override
  public String getMessage() {
    return "key: " + key + ", message: " + super.getMessage();
  }
}
