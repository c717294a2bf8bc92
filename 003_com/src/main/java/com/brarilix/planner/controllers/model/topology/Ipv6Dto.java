/*
 * IPv6 address and prefix length of a device, with no gateway.
 */
package com.brarilix.planner.controllers.model.topology;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Ipv6Dto {
    private String address;
    private Integer prefix;
}
