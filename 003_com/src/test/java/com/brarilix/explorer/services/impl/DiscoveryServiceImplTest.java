package com.brarilix.explorer.services.impl;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.brarilix.explorer.services.NetworkInterfaceService;
import com.brarilix.explorer.services.NotificationService;
import com.brarilix.explorer.services.TopologyServiceExpl;

import java.util.List;

import org.junit.jupiter.api.Test;

import reactor.test.StepVerifier;

/**
 * The merged HiDiscovery and Prosoft scan, which turns only southbound failures into notifications.
 */
class DiscoveryServiceImplTest {

    @Test
    void bothScansRefusedDuringTopologyDiscoveryIsAnError() {
        TopologyServiceExpl topologyService = mock(TopologyServiceExpl.class);
        when(topologyService.isTopologyDiscoveryInProgress()).thenReturn(true);
        NetworkInterfaceService interfaceService = mock(NetworkInterfaceService.class);
        when(interfaceService.getNetworkInterfaces()).thenReturn(List.of());
        DiscoveryServiceImpl service = new DiscoveryServiceImpl();
        service.setTopologyDiscoveryService(topologyService);
        service.setNetworkInterfaceService(interfaceService);
        service.setNotificationService(mock(NotificationService.class));

        StepVerifier.create(service.performDiscovery()).verifyError();
    }
}
