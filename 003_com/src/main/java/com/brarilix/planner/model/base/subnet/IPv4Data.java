/*
 * Mutable IPv4 configuration of a subnet: address, prefix, gateway, DNS server and subnet details,
 * with Lombok-generated accessors, equality and builder.
 */
package com.brarilix.planner.model.base.subnet;

import inet.ipaddr.ipv4.IPv4Address;
import inet.ipaddr.ipv4.IPv4AddressSection;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The all-args constructor is package-private, so code outside this package builds instances
 * through the builder.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class IPv4Data {
	private IPv4Address ipAddress;
	private int prefix;
	private Gateway gateway;
	IPv4Address dnsServer;
	private SubnetInfo info;

	/**
	 * Holds an address section rather than a full IPv4Address, so it may cover only some octets.
	 */
	public static record Gateway(UUID id, IPv4AddressSection address) {

	}

}
