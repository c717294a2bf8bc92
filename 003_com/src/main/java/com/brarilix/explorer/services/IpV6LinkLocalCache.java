package com.brarilix.explorer.services;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Contains set of addresses, that user already accepted the use of
 * IpV6LinkLocal addresses.
 *
 */
@Component
public class IpV6LinkLocalCache {

	/**
	 * Addresses match only by exact string equality. The set is a plain HashSet with no
	 * synchronization of its own.
	 */
	private final Set<String> addresses = new HashSet<>();

	public void accept(String address) {
		this.addresses.add(address);
	}

	public boolean isAccepted(String address) {
		return this.addresses.contains(address);
	}

	public void remove(String address) {
		this.addresses.remove(address);
	}

	public void clear() {
		this.addresses.clear();
	}

}
