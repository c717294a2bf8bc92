/*
 * One IPv4 address of a node with prefix and gateway; its attribute list starts empty, not null.
 */
package com.brarilix.data.topology.v0;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IpV4Address {
    private String ipv4Address;
    private Integer ipv4Prefix;
    private String ipv4Gateway;
    private List<IpV4Attribute> ipV4Attributes = new ArrayList<>();
}
