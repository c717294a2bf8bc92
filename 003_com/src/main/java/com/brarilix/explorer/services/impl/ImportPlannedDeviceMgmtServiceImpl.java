/*
 * Thin adapter over ImportPlannedDeviceService. The planned-device list is mapped to DTOs through
 * PlannedDeviceInfoMapper, and a device's configuration text is passed through unchanged, errors
 * included.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.controllers.model.PlannedDeviceInfoDto;
import com.brarilix.explorer.controllers.model.PlannedDeviceInfoMapper;
import com.brarilix.explorer.services.ImportPlannedDeviceMgmtService;
import com.brarilix.explorer.services.ImportPlannedDeviceService;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class ImportPlannedDeviceMgmtServiceImpl implements ImportPlannedDeviceMgmtService {

    private ImportPlannedDeviceService importPlannedDeviceService;
    private PlannedDeviceInfoMapper plannedDeviceInfoMapper;

    @Autowired
    public void setImportPlannedDeviceService(ImportPlannedDeviceService importPlannedDeviceService) {
        this.importPlannedDeviceService = importPlannedDeviceService;
    }

    @Autowired
    public void setPlannedDeviceInfoMapper(PlannedDeviceInfoMapper plannedDeviceInfoMapper) {
        this.plannedDeviceInfoMapper = plannedDeviceInfoMapper;
    }

    @Override
    public Mono<List<PlannedDeviceInfoDto>> getPlannedDevices() {
        // Mapping happens only when the list arrives, so an empty or failed Mono from the
        // underlying service stays empty or failed here.
        return importPlannedDeviceService.getPlannedDevices().map(
                (value) -> plannedDeviceInfoMapper.toDtoList(value));
    }

    @Override
    public Mono<String> getPlannedDeviceConfiguration(UUID id) {
        return importPlannedDeviceService.getPlannedDeviceConfiguration(id);
    }
}
