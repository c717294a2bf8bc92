/*
 * Chooses the single UserAction to offer for a device state. A table from states to candidate
 * actions decides directly when a state has one candidate. When a state has two, the
 * hiDiscoveryMode and communicationFailure of a NextActionBuildInfo break the tie.
 * getCommunicationFailure turns a certificate failure type into that failure category.
 */
package com.brarilix.explorer.services;

import com.brarilix.explorer.model.CertificateInfo;
import com.brarilix.explorer.model.DeviceState;
import com.brarilix.explorer.model.HiDiscoveryMode;
import com.brarilix.explorer.model.UserAction;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class NextActionProvider {

	/**
	 * Static, yet filled in the constructor; each new instance puts the same entries again, so the
	 * content stays the same.
	 */
	private final static Map<DeviceState, List<UserAction>> nextActionMapping = new EnumMap<>(DeviceState.class);

	public NextActionProvider() {
		nextActionMapping.put(DeviceState.IP_NOT_CONFIGURABLE, Collections.singletonList(UserAction.NO_ACTION));
		nextActionMapping.put(DeviceState.COMMUNICATION_NOT_POSSIBLE, List.of(UserAction.NO_ACTION, UserAction.CONFIGURE_IP));
		nextActionMapping.put(DeviceState.REQUIRES_IP, Collections.singletonList(UserAction.CONFIGURE_IP));
		nextActionMapping.put(DeviceState.REQUIRES_IPV6LL_ACCEPTANCE, Collections.singletonList(UserAction.CONFIGURE_IP));
		nextActionMapping.put(DeviceState.NEED_TRUST, Collections.singletonList(UserAction.TRUST_TRANSPORT));
		nextActionMapping.put(DeviceState.NEED_FPC, Collections.singletonList(UserAction.CONFIGURE_INITIAL_PASSWORD));
		nextActionMapping.put(DeviceState.NEED_ACCESS_PASSWORD, Collections.singletonList(UserAction.CONFIGURE_DEVICE_ACCESS));
		nextActionMapping.put(DeviceState.READYP4, List.of(UserAction.EDIT_DEVICE_DETAILS, UserAction.NO_ACTION));
		nextActionMapping.put(DeviceState.READYP5, List.of(UserAction.CHANGE_HIDISCOVERY_MODE, UserAction.EDIT_DEVICE_DETAILS));
	}

	/**
	 * Example: TIMEOUT maps to INVALID_IP and TLS_ERROR to COMMUNICATION_REFUSED; any type not
	 * listed falls to OTHER. A null type makes the switch throw NullPointerException.
	 */
	public static NextActionBuildInfo.CommunicationFailure getCommunicationFailure(CertificateInfo.CertificateInfoType failureType) {
		return switch (failureType) {
		case NO_ROUTE, TIMEOUT -> NextActionBuildInfo.CommunicationFailure.INVALID_IP;
		case CONNECTION_REFUSED, TLS_ERROR -> NextActionBuildInfo.CommunicationFailure.COMMUNICATION_REFUSED;
		default -> NextActionBuildInfo.CommunicationFailure.OTHER;
		};
	}

	public UserAction getNextAction(final DeviceState deviceState) {
		// Without build info, a state with two candidate actions always resolves to NO_ACTION
		// through the empty-info check.
		return getNextAction(deviceState, NextActionBuildInfo.EMPTY_INFO);
	}

	public UserAction getNextAction(final DeviceState deviceState, final NextActionBuildInfo nextActionInfo) {
		Objects.requireNonNull(deviceState, "device state must not be null");
		Objects.requireNonNull(nextActionInfo, " NextActionInfo instance must not be null");

		// Null when deviceState has no entry, and the size check below then throws
		// NullPointerException, so callers must pass a mapped state.
		final var mapped = nextActionMapping.get(deviceState);

		if (mapped.size() == 1) {
			return mapped.get(0);
		} else {
			// DeviceState has multiple actions -> distinguish based on NextActionBuildInfo

			if (NextActionBuildInfo.EMPTY_INFO.equals(nextActionInfo)) {
				// The check compares by value, so an info built with two nulls also lands here;
				// READYP5 then yields NO_ACTION even though its table entry does not list it.
				return UserAction.NO_ACTION;
			}

			if (DeviceState.COMMUNICATION_NOT_POSSIBLE == deviceState) {
				// Example: mode READWRITE with failure INVALID_IP gives CONFIGURE_IP; a null mode
				// or any other mode gives NO_ACTION.
				if (HiDiscoveryMode.READWRITE != nextActionInfo.getHiDiscoveryMode()) {
					// device is not in Configuring mode -> cannot config it
					return UserAction.NO_ACTION;
				} else if (NextActionBuildInfo.CommunicationFailure.COMMUNICATION_REFUSED == nextActionInfo.getCommunicationFailure()) {
					// if the device is in Configuring mode but communication is still prohibited -> user cannot do anything
					return UserAction.NO_ACTION;
				} else {
					return UserAction.CONFIGURE_IP;
				}
			} else if (DeviceState.READYP4 == deviceState) {
				// A null mode or any mode other than READWRITE falls to NO_ACTION.
				if (HiDiscoveryMode.READWRITE.equals(nextActionInfo.getHiDiscoveryMode())) {
					// device is in Configuring mode -> user can edit details
					return UserAction.EDIT_DEVICE_DETAILS;
				} else {
					return UserAction.NO_ACTION;
				}
			} else if (DeviceState.READYP5 == deviceState) {
				// READWRITE offers a mode change; every other mode, including null, offers editing
				// details.
				if (HiDiscoveryMode.READWRITE == nextActionInfo.getHiDiscoveryMode()) {
					return UserAction.CHANGE_HIDISCOVERY_MODE;
				}
				return UserAction.EDIT_DEVICE_DETAILS;
			} else {
				// any other state with multiple actions defaults to editing details
				return UserAction.EDIT_DEVICE_DETAILS;
			}

		}
	}

}
