/*
 * Converts between the NetworkInterface model and NetworkInterfaceDto around
 * NetworkInterfaceService. Reads return the current cache as DTOs, a refresh maps the refreshed
 * list once it arrives, and a selection coming back as DTOs is converted to models before it is
 * applied.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.controllers.model.NetworkInterfaceDto;
import com.brarilix.explorer.controllers.model.NetworkInterfaceMapper;
import com.brarilix.explorer.services.NetworkInterfaceMgmtService;
import com.brarilix.explorer.services.NetworkInterfaceService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class NetworkInterfaceMgmtServiceImpl implements NetworkInterfaceMgmtService {

    @Autowired
    private NetworkInterfaceMapper networkInterfaceMapper;

    @Autowired
    private NetworkInterfaceService networkInterfaceService;

    @Override
    public List<NetworkInterfaceDto> getNetworkInterfaces() {
        return networkInterfaceMapper.toDtoList(networkInterfaceService.getNetworkInterfaces());
    }

    @Override
    public Mono<List<NetworkInterfaceDto>> updateNetworkInterfaces() {
        return networkInterfaceService.updateNetworkInterfaces().map(networkInterfaceMapper::toDtoList);
    }

    @Override
    public void applySelection(List<NetworkInterfaceDto> networkInterfaceDtoList) {
        // Selection is applied by interface name, so every name in the list must already be known
        // to the service.
        networkInterfaceService.applySelection(networkInterfaceMapper.toModelObjectList(networkInterfaceDtoList));
    }

}
