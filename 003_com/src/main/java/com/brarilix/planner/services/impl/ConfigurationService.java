/*
 * Declares the configuration operations used by the management services: building a device's
 * configuration for an export format, validating IPv4 and IPv6 settings for a set of device ids,
 * and producing CLI command streams for VLANs and system settings.
 */
package com.brarilix.planner.services.impl;

import com.brarilix.planner.controllers.model.project.ExportFormat;
import com.brarilix.planner.model.base.CLICommand;
import com.brarilix.planner.model.base.Configuration;
import com.brarilix.planner.model.base.topology.Device;
import com.brarilix.planner.model.base.topology.Topology;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public interface ConfigurationService {

    public Configuration getConfiguration(ExportFormat format, UUID deviceId);

    /**
     * ConfigurationMgmtServiceImpl calls this and the IPv6 variant with the same filter and merges
     * their results by device id.
     */
    public Map<UUID, Set<Topology.Validation>> validateIpv4Settings(Collection<UUID> devices);

    public Map<UUID, Set<Topology.Validation>> validateIpv6Settings(Collection<UUID> devices);

    public Stream<CLICommand> getVlanConfiguration(UUID deviceId);

    public Stream<CLICommand> getSystemSettings(Device device);
}
