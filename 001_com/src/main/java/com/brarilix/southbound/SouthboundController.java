package com.brarilix.southbound;

/**
 * Named by the suite's component scan as an exclusion; nothing calls it, so it has no members.
 */
public class SouthboundController {
}
