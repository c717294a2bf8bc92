/*
 * Reads planned device configurations from the planner through WebClientToPlanner. Either method
 * fetches a map from configuration id to ConfigurationDto. The list variant turns each entry with
 * non-empty content into a PlannedDeviceInfo holding its id as a string, device name and IPv4
 * address. The single-id variant returns that entry's content text.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.model.PlannedDeviceInfo;
import com.brarilix.explorer.services.ImportPlannedDeviceService;
import com.brarilix.planner.controllers.model.project.ConfigurationDto;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class ImportPlannedDeviceServiceImpl implements ImportPlannedDeviceService {

    static final String NULL_UUID_NOT_ALLOWED = "NULL_UUID_NOT_ALLOWED";
    /**
     * Prefix of the error message; the requested id is appended to it.
     */
    static final String CONFIGURATION_FOR_ID_NOT_FOUND = "CONFIG_NOT_FOUND_FOR_ID: ";

    private WebClientToPlanner webClientToPlanner;

    @Autowired()
    public void setImportPlannedDeviceWebClient(WebClientToPlanner webClientToPlanner) {
        this.webClientToPlanner = webClientToPlanner;
    }

    @Override
    public Mono<List<PlannedDeviceInfo>> getPlannedDevices () {
        // The request passes an empty id list here, while the single-id lookup below passes one
        // id.
        Mono<Map<UUID, ConfigurationDto>> plannedDeviceInfoMap = webClientToPlanner.getConfigInfo(Collections.emptyList());
        return  plannedDeviceInfoMap
                .map((uuidConfigurationDtoMap) ->
                       uuidConfigurationDtoMap.values()
                                .stream()
                                .filter((configurationDto -> !configurationDto.getContent().isEmpty()))
                                .map((configurationDto -> {
                                    PlannedDeviceInfo currentInfo = new PlannedDeviceInfo();
                                    currentInfo.setUuid(configurationDto.getId().toString());
                                    currentInfo.setDeviceName(configurationDto.getDeviceName());
                                    currentInfo.setIpv4Address(configurationDto.getIpV4Address());
                                    return currentInfo;
                                })).toList()
                );
    }

    @Override
    public Mono<String> getPlannedDeviceConfiguration(UUID id) {
        // A null id is rejected before any request is made.
        if (id == null) {
            return Mono.error(new IllegalArgumentException(NULL_UUID_NOT_ALLOWED));
        }
        Mono<Map<UUID, ConfigurationDto>> plannedDeviceInfoMap = webClientToPlanner.getConfigInfo(Collections.singletonList(id));
        return  plannedDeviceInfoMap
                .flatMap((uuidConfigurationDtoMap) -> {
                    ConfigurationDto config = uuidConfigurationDtoMap.get(id);
                    // The id may be absent from the returned map; that yields an error whose
                    // message is the prefix followed by the id.
                    if (config == null) {
                        return Mono.error(new RuntimeException(CONFIGURATION_FOR_ID_NOT_FOUND + id));
                    }
                    return Mono.just(config.getContent());
                });
    }

}
