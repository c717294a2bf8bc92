/*
 * A topology edge between two elements named by their source and target ids. It holds the port
 * used at each end and free-form properties.
 */
package com.brarilix.planner.controllers.model.topology;

import com.brarilix.planner.model.base.topology.PortInfo;

import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ConnectionDto {
    private UUID id;
    private String name;
    private UUID source;
    private UUID target;
    private PortInfo sourcePort;
    private PortInfo targetPort;
    private Map<String, Object> properties;
}
