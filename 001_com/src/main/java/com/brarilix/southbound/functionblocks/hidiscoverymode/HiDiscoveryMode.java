/*
 * The access modes of HiDiscovery on a device, both as reported and as set.
 */
package com.brarilix.southbound.functionblocks.hidiscoverymode;

public enum HiDiscoveryMode {
  READ_WRITE, READ_ONLY, DISABLED
}
