/*
 * Holds an IPv4 subnet's derived values as a Lombok builder-built object, with a nested Range for
 * its host span using IPAddress library types.
 */
package com.brarilix.planner.model.base.subnet;

import inet.ipaddr.ipv4.IPv4Address;
import inet.ipaddr.ipv4.IPv4AddressSection;
import inet.ipaddr.ipv4.IPv4AddressSeqRange;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@Builder
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SubnetInfo {
    // Subnets are equal when network address and prefix match
    @EqualsAndHashCode.Include
    IPv4Address networkAddress;
    @EqualsAndHashCode.Include
    int prefix;
    IPv4Address mask;
    IPv4Address broadcastAddress;
    Range hostRange;

    @Data
    @Builder
    public static class Range {
        IPv4AddressSection networkPart;
        IPv4AddressSection hostPart;

        IPv4Address upper;
        IPv4Address lower;
        IPv4AddressSeqRange addresRange;
        long count;
    }
}
