package com.brarilix.planner.controllers.model.subnet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * IPv4 data as a client sends it: without the computed info.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Ipv4DataModifyDto {
    private String networkAddress;
    private int prefix;
    private GatewayDto gateway;
}
