package com.brarilix.explorer.services;

import com.brarilix.explorer.model.TopologyEvent;

import jakarta.validation.constraints.NotNull;

/**
 * Notifier of topology events
 *
 */
public interface TopologyEventNotifier {

	/**
	 * Notifies event
	 *
	 * @param topologyEvent Event to notify about
	 */
	void notify(@NotNull TopologyEvent topologyEvent);

	/**
	 * Notifies about topology completion.
	 */
	void topologyCompleted();

	/**
	 * Emits a topology discovery error.
	 */
	void topologyError(Throwable throwable);
}
