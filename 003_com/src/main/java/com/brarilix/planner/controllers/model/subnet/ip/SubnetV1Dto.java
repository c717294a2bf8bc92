package com.brarilix.planner.controllers.model.subnet.ip;

import com.brarilix.planner.controllers.model.subnet.SubnetInfoDto;

import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A subnet in the version 1 and 2 project format and in the IP view.
 */
@Data
@NoArgsConstructor
public class SubnetV1Dto {
    private UUID id;
    private String name;
    private String ipAddress;
    private String defaultGateway;
    private String dnsServer;
    private SubnetInfoDto info;
    private int prefix;
    private Map<UUID, String> members;
    private Map<String, Object> properties;
}
