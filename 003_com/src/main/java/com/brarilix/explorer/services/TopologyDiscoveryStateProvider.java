package com.brarilix.explorer.services;

/**
 * Provider of topology discovery state
 *
 */
public interface TopologyDiscoveryStateProvider {

	/**
	 * Returns whether topology discovery is in progress
	 *
	 * @return <code>true</code> when topology discovery is in progress, <code>false</code>
	 *         otherwise
	 */
	boolean isTopologyDiscoveryInProgress();

	/**
	 * Returns whether topology discovery was cancelled
	 *
	 * @return <code>true</code> when topology discovery was cancelled, <code>false</code>
	 *         otherwise
	 */
	boolean isTopologyDiscoveryCanceled();
}
