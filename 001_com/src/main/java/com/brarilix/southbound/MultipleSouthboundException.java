package com.brarilix.southbound;

import java.util.List;

import lombok.Getter;

/**
 * Several southbound failures of one operation, e.g. a scan that failed on more than one network
 * interface. Not a SouthboundException itself, so callers look into the single errors.
 */
@Getter
public class MultipleSouthboundException extends RuntimeException {

  private final List<SouthboundException> exceptions;

  public MultipleSouthboundException(List<SouthboundException> exceptions) {
    super(exceptions.size() + " southbound errors: " + exceptions.stream().map(Throwable::getMessage).toList());
    this.exceptions = exceptions;
  }
}
