package com.brarilix.southbound;

/**
 * Anchor of the southbound package tree: the suite scans from here and excludes this class; it has
 * no members.
 */
public class SouthboundAbstractionLayerApplication {
}
