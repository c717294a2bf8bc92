package com.brarilix.southbound.functionblocks.reboot;

/**
 * A reboot carries no values.
 */
public class RebootDto {
}
