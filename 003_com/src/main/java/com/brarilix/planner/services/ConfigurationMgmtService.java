package com.brarilix.planner.services;

import com.brarilix.planner.controllers.model.project.ConfigurationDto;
import com.brarilix.planner.controllers.model.project.ExportFormat;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public interface ConfigurationMgmtService {

    /**
     * Provides project configuration in a snapshot of the current state.
     * <p>
     * Definition provided includes: devices, group, connections, vlan and
     * redundancy distribution.
     *
     * @param exportFormat desired data format for study export
     * @param projectId project id
     * @return ConfigurationDto
     */
    ConfigurationDto getConfiguration(ExportFormat exportFormat, UUID projectId);

    /**
     * Checks many devices in one call; the result maps each device id to its own collection of
     * message strings.
     */
    Map<UUID, Collection<String>> validateDeviceSettings(Collection<UUID> deviceIds);

}
