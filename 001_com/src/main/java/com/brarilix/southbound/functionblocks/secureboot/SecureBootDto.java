/*
 * Secure-boot state of the device, as one of four enum values.
 */
package com.brarilix.southbound.functionblocks.secureboot;

import lombok.Data;

@Data
public class SecureBootDto {
  private SecureBootStatus secureBootStatus;

  public enum SecureBootStatus {
    NOT_SUPPORTED, DISABLED, ENABLED, UNKNOWN
  }
}
