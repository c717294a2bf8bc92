/*
 * Subnet entity extending BaseId, holding a name, description, IPv4 and VLAN data, and a member
 * map.
 */
package com.brarilix.planner.model.base.subnet;

import com.brarilix.planner.model.base.BaseId;

import inet.ipaddr.ipv4.IPv4AddressSection;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
@NoArgsConstructor
public class Subnet extends BaseId {

	@Nullable
	private String name;
	private String description;
	private IPv4Data ipv4Data;
	private VlanData vlanData;
	/**
	 * Maps each member's UUID to an address section; no constructor sets it, so it stays null
	 * until set.
	 */
	private Map<UUID, IPv4AddressSection> members;

	public Subnet(String name) {
		this.name = name;
	}

}
