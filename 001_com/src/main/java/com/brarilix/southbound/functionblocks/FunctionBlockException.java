package com.brarilix.southbound.functionblocks;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.MultipleSouthboundException;
import com.brarilix.southbound.SouthboundException;

/**
 * The failure of a function block. The southbound error behind it is its first suppressed
 * exception; any other error is attached as a SouthboundException with key EXCEPTION.
 */
public class FunctionBlockException extends RuntimeException {

  public FunctionBlockException(String functionBlock, Throwable error) {
    super(functionBlock + " failed: " + error.getMessage());
    addSuppressed(error instanceof SouthboundException || error instanceof MultipleSouthboundException
        ? error : new SouthboundException(error, ErrorKey.EXCEPTION));
  }

  /**
   * The southbound error behind this one, or this exception when there is none.
   */
  public Throwable getSuppressedIfExists() {
    Throwable[] suppressed = getSuppressed();
    return suppressed.length > 0 ? suppressed[0] : this;
  }
}
