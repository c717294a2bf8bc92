package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.model.TopologyEvent;
import com.brarilix.explorer.services.TopologyDiscoveryStateProvider;
import com.brarilix.explorer.services.TopologyEventNotifier;
import com.brarilix.explorer.services.TopologyHostResolver;
import com.brarilix.southbound.functionblocks.topology.lldp.HostDiscoveryLldpFunctionBlock;
import com.brarilix.southbound.functionblocks.topology.lldp.PortDiscoveryLldpFunctionBlock;
import com.brarilix.southbound.functionblocks.topology.model.Topology;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Component
public class TopologyHostResolverImpl implements TopologyHostResolver {

    @Autowired
    private HostDiscoveryLldpFunctionBlock hostDiscoveryLldpFunctionBlock;

    @Autowired
    private PortDiscoveryLldpFunctionBlock portDiscoveryLldpFunctionBlock;

    /**
     * Resolve all hosts from list deviceList. Each resolved host is added to the topology and reported to consumer
     * until deviceList is exhausted or true is returned by topologyDiscoveryStateProvider.isTopologyDiscoveryCanceled()
     *
     * @param topology                         topology the resolved hosts are added to
     * @param consumer                         notifier that receives the topology events
     * @param topologyDiscoveryStateProvider   accessor to topology discovery state
     * @param deviceList                       list of devices id
     * @return void
     */
    @Override
    public Mono<Void> resolveHosts(
            Topology topology,
            TopologyEventNotifier consumer,
            TopologyDiscoveryStateProvider topologyDiscoveryStateProvider,
            List<UUID> deviceList) {

        if (log.isDebugEnabled()) {
            log.debug("resolve seed hosts");
        }

        // flatMap resolves devices concurrently, so hosts arrive in completion order, not list
        // order. takeWhile checks for cancellation on each arriving host. A host arriving after
        // cancel is dropped from the stream even though buildTopologyHost already added it to the
        // topology, and pending lookups are cancelled. An empty list completes at once.
        return Flux.fromIterable(deviceList)
                .flatMap(deviceId -> buildTopologyHost(topology, consumer, deviceId))
                .takeWhile(topologyHost -> !topologyDiscoveryStateProvider.isTopologyDiscoveryCanceled())
                .doOnTerminate(() -> {
                    if (log.isDebugEnabled()) {
                        log.debug("resolving seed hosts terminated");
                    }
                })
                .then();
    }

    /**
     * Mono.zip needs both lookups to emit. If either is empty, nothing is emitted for this device,
     * and an error from either one propagates.
     */
    public Mono<TopologyHost> buildTopologyHost(
            Topology topology,
            TopologyEventNotifier consumer,
            UUID deviceId) {

        if (log.isDebugEnabled()) {
            log.debug("resolving seed host id " + deviceId);
        }

        Mono<TopologyHost> hostMono = hostDiscoveryLldpFunctionBlock.getData(deviceId);
        Mono<TopologyHost> portMono = portDiscoveryLldpFunctionBlock.getData(deviceId);

        return Mono.zip(hostMono, portMono)
                .map(tuple -> {
                    // Returned as a placeholder when no chassis id was found. It is not added to
                    // the topology and no event is sent, but it still flows on to takeWhile.
                    TopologyHost result = new TopologyHost(null, null, true);
                    //if lldpChassisId is set:
                    // host device is reachable and has been discovered for LLDP communication
                    if (tuple.getT1().getLldpChassisId() != null) {
                        result.setDeviceId(deviceId);
                        result.setLldpChassisId(tuple.getT1().getLldpChassisId());
                        result.setSysName(tuple.getT1().getSysName());
                        result.setSysDescr(tuple.getT1().getSysDescr());
                        tuple.getT1().getMacAddresses().forEach(result::addMacAddress);
                        tuple.getT1().getIpAddresses().forEach(result::addIpAddress);
                        result.setAuxPortInfoByPortNum(tuple.getT1().getAuxPortInfoByPortNum());

                        // from tuple.getT2() we take mac addresses and ports
                        tuple.getT2().getMacAddresses().forEach(result::addMacAddress);
                        tuple.getT2().getPorts().forEach(result::addPort);

                        // add immediately to the topology
                        topology.addHost(result);
                        if (log.isDebugEnabled()) {
                            log.debug("adding seed host " + result.getIpAddresses() + " to topology");
                        }
                        // Sent once per discovered host, only after it is in the topology.
                        consumer.notify(
                                new TopologyEvent(
                                        TopologyEvent.Type.TOPOLOGY_ELEMENT_ADDED,
                                        Collections.singletonList(result),
                                        Collections.emptyList()));
                    }
                    return result;
                });
    }
}
