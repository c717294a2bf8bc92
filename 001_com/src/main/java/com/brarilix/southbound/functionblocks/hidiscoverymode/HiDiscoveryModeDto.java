/*
 * The params of hidiscoverymode.set: the wanted access mode.
 */
package com.brarilix.southbound.functionblocks.hidiscoverymode;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class HiDiscoveryModeDto {
  private HiDiscoveryMode mode;
}
