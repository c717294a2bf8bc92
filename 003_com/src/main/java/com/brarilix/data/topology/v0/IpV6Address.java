/*
 * One IPv6 address of a node with its prefix; the attribute list starts empty.
 */
package com.brarilix.data.topology.v0;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IpV6Address {
    private String ipv6Address;
    private Integer ipv6Prefix;
    private List<IpV6Attribute> ipV6Attributes = new ArrayList<>();
}
