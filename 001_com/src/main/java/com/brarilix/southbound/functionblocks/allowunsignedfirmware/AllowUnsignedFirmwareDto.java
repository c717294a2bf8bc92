/*
 * The device's answer to allowunsignedfirmware.get, read into a single flag.
 */
package com.brarilix.southbound.functionblocks.allowunsignedfirmware;

import lombok.Data;

@Data
public class AllowUnsignedFirmwareDto {
  private boolean allowUnsignedFirmware;
}
