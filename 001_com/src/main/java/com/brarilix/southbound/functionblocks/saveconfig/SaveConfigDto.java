/*
 * Whether the device has unsaved changes; boxed, so null until set.
 */
package com.brarilix.southbound.functionblocks.saveconfig;

import lombok.Data;

@Data
public class SaveConfigDto {
  private Boolean unsavedChanges;
}
