/*
 * Static IPv4 helpers that parse strings into ipaddress-library objects, split addresses into
 * network and host sections at octet boundaries, and join them back. Parse failures in the
 * toIpAddress overloads become ConstraintViolation with a scope key, while getHostSection returns
 * null instead. getSubnetInfo combines these steps into a SubnetInfo holding the network, mask,
 * broadcast and usable host range.
 */
package com.brarilix.planner.model.base.subnet;

import com.brarilix.planner.controllers.model.ConstraintViolation;

import inet.ipaddr.Address;
import inet.ipaddr.AddressStringException;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressSection;
import inet.ipaddr.IPAddressString;
import inet.ipaddr.IPAddressStringParameters;
import inet.ipaddr.IncompatibleAddressException;
import inet.ipaddr.format.standard.AddressDivisionGrouping;
import inet.ipaddr.ipv4.IPv4Address;
import inet.ipaddr.ipv4.IPv4AddressSection;
import inet.ipaddr.ipv4.IPv4AddressSegment;
import inet.ipaddr.ipv4.IPv4AddressSeqRange;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;

public interface IpUtils {

	static final String IP_ADDRESS_INVALID_RANGE = "ipAddress.invalidRange";
	static final String IP_ADDRESS_INVALID = "ipAddress.invalid";
	static final IPAddressSection.WildcardOptions NO_STAR_WILDCARD = new IPAddressSection.WildcardOptions(
			IPAddressSection.WildcardOptions.WildcardOption.ALL, new AddressDivisionGrouping.StringOptions.Wildcards(Address.RANGE_SEPARATOR_STR));

	static final IPAddressSection.IPStringOptions IP_RANGE_STRING_OPTIONS = new IPAddressSection.IPStringOptions
			.Builder(10)
			.setSeparator(IPv4Address.SEGMENT_SEPARATOR)
			.setWildcardOptions(NO_STAR_WILDCARD).toOptions();

	/**
	 * Parser settings that refuse IPv6 and inet_aton joined forms, where fewer than four dotted
	 * parts stand for a whole address.
	 */
	static final IPAddressStringParameters IP_VALIDATION = new IPAddressStringParameters.Builder()
			.allowIPv6(false)
			.getIPv4AddressParametersBuilder()
			.allow_inet_aton_joined_segments(false)
			.getParentBuilder().toParams();

	/**
	 * Four segments, each spanning 0 to 255; getSubnetInfo requires the address section to lie
	 * within it.
	 */
	static final IPv4AddressSection ALLOWED_NETWORK_RANGE = new IPv4AddressSection(new IPv4AddressSegment[] {
			new IPv4AddressSegment(0, 255, null),
			new IPv4AddressSegment(0, 255, null),
			new IPv4AddressSegment(0, 255, null),
			new IPv4AddressSegment(0, 255, null) });

	/**
	 * Null or blank input yields null rather than an error; any parse failure becomes a
	 * ConstraintViolation tagged with the caller's scope.
	 */
	static IPv4Address toIpAddress(String ip, String scope) {
		try {
			if (ip == null || ip.isBlank()) return null;
			return new IPAddressString(ip, IP_VALIDATION).toAddress().toIPv4();
		} catch (AddressStringException|IncompatibleAddressException e) {
			throw new ConstraintViolation(ip, scope, () -> "Provided value has an invalid format: " + e.getMessage());
		}
	}

	/**
	 * Splits on dots, dropping empty tokens, and makes one decimal segment per part, so "1.10"
	 * gives a two-segment section; a non-numeric part throws NumberFormatException, which is not
	 * wrapped.
	 */
	static IPv4AddressSection toHostSection(String hostSection) {
		if (Strings.trimToNull(hostSection) == null) return null;

		String[] octets = StringUtils.split(hostSection, IPv4Address.SEGMENT_SEPARATOR);
		IPv4AddressSegment[] segments = new IPv4AddressSegment[octets.length];
		Arrays.setAll(segments, i -> new IPv4AddressSegment(Integer.parseInt(octets[i])));
		return new IPv4AddressSection(segments);
	}

	static String toIpAddress(IPv4Address addr) {
		return addr == null ? null : addr.toString();
	}

	/**
	 * Uses the library's default parser settings, not IP_VALIDATION, and reports every failure
	 * under IP_ADDRESS_INVALID.
	 */
	static IPv4Address toIpAddress(String str) {
		try {
			return new IPAddressString(str).toAddress().toIPv4();
		} catch (AddressStringException|IncompatibleAddressException e) {
			throw new ConstraintViolation(str, IP_ADDRESS_INVALID, () -> "Provided value has an invalid format: " + e.getMessage());
		}
	}

	static String toIpAddressString(IPv4AddressSection networkPart, IPv4AddressSection hostPart) {
		return toIpAddress(networkPart, hostPart).toString();
	}

	/**
	 * Appends the host segments after the network ones, and together they must make four segments;
	 * for example, 192.168 plus 1.10 gives 192.168.1.10.
	 */
	static IPv4Address toIpAddress(IPv4AddressSection networkPart, IPv4AddressSection hostPart) {
		return new IPv4Address(networkPart.append(hostPart));
	}

	/**
	 * Returns null for blank, unparsable or non-IPv4 input instead of throwing.
	 */
	static String getHostSection(String ipStr, int prefix) {
		if (ipStr == null || ipStr.isBlank()) return null;

		IPAddress address = new IPAddressString(ipStr).getAddress();
		if (address == null) return null;
		IPv4Address ip = address.toIPv4();
		if (ip == null) return null;

		ip = ip.setPrefixLength(prefix);
		IPv4AddressSection hostSection =  (prefix >= 8 && (prefix % 8) == 0) ? 
			ip.getHostSection()							// use fast section find if prefix is on a segment boundary
			: ip.adjustPrefixBySegment(false, false)	// else use slow variant
				.getHostSection();
		return hostSection.toString();
	}

	static SubnetInfo getSubnetInfo(String ip, int prefix) {
		IPv4Address ipAddress = toIpAddress(ip, IP_ADDRESS_INVALID);
		return IpUtils.getSubnetInfo(ipAddress, prefix);
	}

	static SubnetInfo getSubnetInfo(IPv4Address ip, Integer prefix) {
		if (ip == null || prefix == null) return null;

		if (!ALLOWED_NETWORK_RANGE.contains(ip.getSection())) {
			throw new ConstraintViolation(ip.toString(), IP_ADDRESS_INVALID_RANGE,
					() -> "Invalid IP Address range (" + ALLOWED_NETWORK_RANGE.toString() + ")");
		}

		IPv4Address prefixBlock = ip.toPrefixBlock(prefix);
		IPv4Address broadcastAddr = prefixBlock.toBroadcastAddress().withoutPrefixLength();
		IPv4Address networkAddr = prefixBlock.toNetworkAddress().withoutPrefixLength();

		// A single-address block (/32) is its own range. Otherwise the network and broadcast
		// addresses are excluded, so /24 yields .1 to .254 with a count of 254.
		IPv4AddressSeqRange ipRange = !prefixBlock.isMultiple() ?
				new IPv4AddressSeqRange(prefixBlock.toIPv4().getLower(), prefixBlock.toIPv4().getUpper()) :
				new IPv4AddressSeqRange(
				prefixBlock.toIPv4().getLower().increment(1),
				prefixBlock.toIPv4().getUpper().increment(-1));

		IPv4AddressSection hostSection =  (prefix >= 8 && (prefix % 8) == 0) ? 
				prefixBlock.getHostSection() :					// use fast section find if prefix is on a segment boundary
				prefixBlock.adjustPrefixBySegment(false, false)	// else use slow variant
					.getHostSection();

		IPv4AddressSection networkSection = prefixBlock.getNetworkSection();
		networkSection = networkSection.isMultiple() ?
				networkSection.adjustPrefixBySegment(false).getNetworkSection() :
				networkSection;
		networkSection = networkSection.withoutPrefixLength();
		
		// Every stored address and section has its prefix stripped, and the mask is derived from
		// the prefix; for example, 24 gives 255.255.255.0.
		return SubnetInfo.builder()
				.prefix(prefix)
				.networkAddress(networkAddr)
				.mask(((IPv4Address)Address.defaultIpv4Network().getNetworkMask(prefix)).withoutPrefixLength())
				.broadcastAddress(broadcastAddr)
				.hostRange(SubnetInfo.Range.builder()
						.addresRange(ipRange)
						.networkPart(networkSection)
						.hostPart(hostSection)
						.lower(ipRange.getLower())
						.upper(ipRange.getUpper())
						.count(ipRange.getCount().longValue())
						.build())
				.build();
	}

}
