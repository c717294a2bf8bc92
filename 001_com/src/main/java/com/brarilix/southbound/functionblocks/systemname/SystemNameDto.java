/*
 * Carries the system name to set, under the field sysName.
 */
package com.brarilix.southbound.functionblocks.systemname;

import lombok.Data;

@Data
public class SystemNameDto {
  private String sysName;
}
