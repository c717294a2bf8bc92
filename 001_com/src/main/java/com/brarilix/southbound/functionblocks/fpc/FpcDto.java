package com.brarilix.southbound.functionblocks.fpc;

import lombok.Data;

/**
 * The first password change: the new password replacing the initial one.
 */
@Data
public class FpcDto {
  private String newPassword;
}
