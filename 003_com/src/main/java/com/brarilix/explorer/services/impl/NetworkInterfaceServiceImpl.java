/*
 * Keeps a name-keyed cache of the host's network interfaces, filled from ManagementService at
 * startup and on each refresh, and records which interfaces are selected. A refresh converts the
 * reported interfaces and carries over the selection of ones already cached. It then swaps in a
 * new map and warns about selected interfaces that disappeared. Reads return a sorted copy, and
 * all cache access goes through one shared lock.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.controllers.model.NotificationDto;
import com.brarilix.explorer.model.NetworkInterface;
import com.brarilix.explorer.model.NetworkInterfaceNameComparator;
import com.brarilix.explorer.services.NetworkInterfaceService;
import com.brarilix.explorer.services.NotificationService;
import com.brarilix.southbound.management.ManagementService;
import com.brarilix.southbound.management.NetworkInterfaceDto;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
public class NetworkInterfaceServiceImpl implements NetworkInterfaceService {

    static final String BLANK_MAC_ADDRESS = "00:00:00:00:00:00";

    /**
     * Static lock, so it is shared by every instance; it guards each read, replacement and
     * selection change of nicCache.
     */
    static final Object NIC_CACHE_OPER_LOCK = new Object();

    /**
     * Keyed by interface name and replaced as a whole on each refresh.
     */
    Map<String, NetworkInterface> nicCache = new HashMap<>();

    NotificationService notificationService;

    ManagementService managementService;

    @Autowired
    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Autowired
    public void setManagementService(ManagementService managementService) {
        this.managementService = managementService;
    }

    @PostConstruct
    public void init() {
        // The refresh is only subscribed here, so getNetworkInterfaces may return an empty list
        // until it completes.
        updateNetworkInterfaces().subscribe();
    }

    @Override
    public List<NetworkInterface> getNetworkInterfaces() {
        List<NetworkInterface> result;
        synchronized (NIC_CACHE_OPER_LOCK) {
            // Copying under the lock and sorting outside it gives callers a snapshot that later
            // refreshes cannot change.
            result = new ArrayList<>(nicCache.values());
        }
        result.sort(new NetworkInterfaceNameComparator());
        return result;
    }

    @Override
    public Mono<List<NetworkInterface>> updateNetworkInterfaces() {
        // Each reported DTO is converted, the list updates the cache, and the result is then read
        // back from the cache. The caller therefore gets a sorted list with preserved selections
        // rather than the raw conversion.
        Mono<List<NetworkInterface>> result = managementService.getNetworkInterfaces()
                .flatMapIterable(Function.identity())
                .map(this::getNetworkInterface)
                .collectList()
                .doOnNext(this::updateCache)
                .then(Mono.fromCallable(this::getNetworkInterfaces));
        return result;
    }

    void updateCache(List<NetworkInterface> networkInterfaces) {

        List<String> selectedNetIntfDeleted = new ArrayList<>();

        synchronized (NIC_CACHE_OPER_LOCK) {
            nicCache.values().forEach((nic) -> {
                // Matching uses NetworkInterface.equals. A cached interface that is no longer
                // reported and was selected is queued for a warning; one still reported passes its
                // selection to the new object, overriding the default set in getNetworkInterface.
                if (!networkInterfaces.contains(nic)) {
                    if (Boolean.TRUE.equals(nic.getSelected())) {
                        selectedNetIntfDeleted.add(nic.getName());
                    }
                }
                else {
                    // Preserve selection state for already known network interfaces
                    networkInterfaces.get(networkInterfaces.indexOf(nic)).setSelected(nic.getSelected());
                }
            });

            nicCache = new HashMap<>();
            // If two reported interfaces share a name, the later one replaces the earlier one.
            networkInterfaces.forEach(netIntf -> nicCache.put(netIntf.getName(), netIntf));
        }

        // Warnings are sent after the lock is released.
        selectedNetIntfDeleted.forEach(
                (netIntfName) -> notificationService.notify(new NotificationDto(
                        NotificationDto.NotificationType.NETWORK_INTERFACE_REMOVED,
                        NotificationDto.Severity.WARNING,
                        Collections.singletonList(netIntfName)
                ))
        );
    }

    @Override
    public void applySelection(List<NetworkInterface> networkInterfaces) {
        synchronized (NIC_CACHE_OPER_LOCK) {
            networkInterfaces.forEach(networkInterface -> {
                // Each name must already be cached. An unknown name makes get return null and
                // throws NullPointerException, leaving the entries processed before it changed.
                nicCache.get(networkInterface.getName())
                        .setSelected(networkInterface.getSelected());
            });
        }
    }

    private NetworkInterface getNetworkInterface(NetworkInterfaceDto input) {
        NetworkInterface output = new NetworkInterface();
        output.setIndex(input.getIndex());
        output.setName(input.getName());
        output.setDescription(input.getDescription());
        output.setMacAddress(input.getMacAddress());
        output.setIpAddress(input.getIpAddress());
        output.setPrefixLength(input.getPrefixLength());
        // Selected by default unless the upper-cased description starts with one of the two listed
        // prefixes. For example, "vpn client" becomes "VPN CLIENT" and starts out unselected.
        output.setSelected(!(input.getDescription().toUpperCase().startsWith("BELDEN HORIZON") || input.getDescription().toUpperCase().startsWith("VPN")));
        return output;
    }

    @Override
    public Mono<Integer> getNetworkInterfaceIndex(String interfaceName) {
        return managementService.getNetworkInterfaceIndex(interfaceName);
    }
}
