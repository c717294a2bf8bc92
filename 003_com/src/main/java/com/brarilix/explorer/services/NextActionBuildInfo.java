/*
 * Immutable input for NextActionProvider; Lombok @Data supplies the two-argument constructor, the
 * getters and field-based equals.
 */
package com.brarilix.explorer.services;

import com.brarilix.explorer.model.HiDiscoveryMode;

import lombok.Data;

@Data
public class NextActionBuildInfo {

	/**
	 * Both fields null, and any instance with two null fields equals it.
	 */
	public static final NextActionBuildInfo EMPTY_INFO = new NextActionBuildInfo(null, null);

	private final HiDiscoveryMode hiDiscoveryMode;
	private final CommunicationFailure communicationFailure;

	public enum CommunicationFailure {
		COMMUNICATION_REFUSED, INVALID_IP, OTHER
	}

}
