/*
 * IPv4 settings of a subnet as returned to the client: network address, prefix, gateway, plus the
 * computed subnet info.
 */
package com.brarilix.planner.controllers.model.subnet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IPv4DataDto {
    private String networkAddress;
    private int prefix;
    private SubnetInfoDto info;
    private GatewayDto gateway;
}
