/*
 * Mutable string-based form of a subnet's IPv4 settings, with Lombok-generated accessors, builder
 * and constructors.
 */
package com.brarilix.planner.model.base.subnet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class Ipv4Settings {

	private String name;
	private String networkAddress;
	private String address;
	private Integer prefix;
	private String gateway;
	private String dnsServer;
	private String subnetMask;

	/**
	 * Only address and prefix are required; the other fields may stay null.
	 */
	public boolean isValid() {
		return address != null && prefix != null;
	}

}
