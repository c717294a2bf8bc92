/*
 * Whether the device's signal should be on; a primitive, never null.
 */
package com.brarilix.southbound.functionblocks.signaling;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SignalingDto {
  private boolean signaling;
}
