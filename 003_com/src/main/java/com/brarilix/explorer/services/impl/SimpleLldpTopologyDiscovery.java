/*
 * Builds a network topology from LLDP data and streams its changes as TopologyEvents. A discovery
 * call picks inventory devices in READYP5 state that are not HIEOS as seeds, stores a fresh
 * Topology that getTopology then reports, and returns a Flux. On subscription, the host resolver
 * fills in seed hosts, then a per-run copy of this component adds non-seed neighbours, connections
 * and missing inventory devices. Collaborators are injected through setters and copied into each
 * run, and each run sends its events through a notifier bound to that subscription's sink. Start,
 * completion and the no-seed error are also announced through NotificationService.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.controllers.model.NotificationDto;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.DeviceClassification;
import com.brarilix.explorer.model.DeviceState;
import com.brarilix.explorer.model.TopologyContent;
import com.brarilix.explorer.model.TopologyEvent;
import com.brarilix.explorer.services.DeviceInventoryService;
import com.brarilix.explorer.services.NotificationService;
import com.brarilix.explorer.services.TopologyConnectionResolver;
import com.brarilix.explorer.services.TopologyDiscovery;
import com.brarilix.explorer.services.TopologyDiscoveryStateProvider;
import com.brarilix.explorer.services.TopologyEventNotifier;
import com.brarilix.explorer.services.TopologyHostResolver;
import com.brarilix.southbound.functionblocks.topology.lldp.MibUtils;
import com.brarilix.southbound.functionblocks.topology.model.Topology;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;
import com.brarilix.southbound.functionblocks.topology.model.TopologyPort;

import hmi.network.base.types.MacAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
@Slf4j
public class SimpleLldpTopologyDiscovery implements TopologyDiscovery {

    static final String NO_SEED_FOR_TOPOLOGY_OPERATION_MESSAGE = "NO_SUITABLE_DEVICE_FOUND_FOR_TOPOLOGY_OPERATION";
    static final String EXECUTION_COMPLETED_MESSAGE = "TOPOLOGY_OPERATION_COMPLETED";
    static final String EXECUTION_COMPLETED_PREFIX = "Topology discovery completed; completion time in seconds ";

    /**
     * Replaced by every discoverTopology call, so getTopology reflects the latest run, even one
     * still in progress or not yet subscribed.
     */
    private Topology topology = new Topology();
    private DeviceInventoryService deviceInventoryService;
    private NotificationService notificationService;
    private TopologyHostResolver topologyHostResolver;
    private TopologyConnectionResolver topologyConnectionResolver;
    private TopologyDiscoveryStateProvider topologyDiscoveryStateProvider;

    /**
     * Rebound to the sink of each new Flux. Each run's processing uses its own notifier.
     */
    @Setter
    private TopologyEventNotifier topologyEventNotifier;

    @Autowired
    public void setDeviceInventoryService(DeviceInventoryService deviceInventoryService) {
        this.deviceInventoryService = deviceInventoryService;
    }

    @Autowired
    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Autowired
    public void setTopologyHostResolver(TopologyHostResolver topologyHostResolver) {
        this.topologyHostResolver = topologyHostResolver;
    }

    @Autowired
    public void setTopologyConnectionResolver(TopologyConnectionResolver topologyConnectionResolver) {
        this.topologyConnectionResolver = topologyConnectionResolver;
    }

    @Autowired
    public void setTopologyDiscoveryStateProvider(TopologyDiscoveryStateProvider topologyDiscoveryStateProvider) {
        this.topologyDiscoveryStateProvider = topologyDiscoveryStateProvider;
    }

    @Override
    public Flux<TopologyEvent> discoverTopology() {

        // The seed list is taken when discoverTopology is called, not when the Flux is subscribed.
        // With no seeds, an error notification is sent and the Flux fails at once, leaving the
        // stored topology as it was.
        List<UUID> deviceList = getReadyP5Devices();

        if (deviceList.isEmpty()) {
            log.error(NO_SEED_FOR_TOPOLOGY_OPERATION_MESSAGE);
            notificationService.notify(new NotificationDto(
                    NotificationDto.NotificationType.TOPOLOGY_OPERATION_ERROR,
                    NotificationDto.Severity.ERROR,
                    List.of(NO_SEED_FOR_TOPOLOGY_OPERATION_MESSAGE)));

            return Flux.error(new RuntimeException(NO_SEED_FOR_TOPOLOGY_OPERATION_MESSAGE));
        }

        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(
                    "topology discovery seed id list: ");
            deviceList.forEach(uuid -> sb.append(uuid).append(", "));
            log.debug("TOPOLOGY_DISCOVERY_STARTED");
            log.debug(sb.toString());
        }

        notificationService.notify(new NotificationDto(
                NotificationDto.NotificationType.TOPOLOGY_OPERATION_STARTED,
                NotificationDto.Severity.INFO,
                List.of("TOPOLOGY_DISCOVERY_STARTED")));

        // Timing starts at the call, so the reported seconds include any delay before
        // subscription.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        Topology runTopology = new Topology();
        // The new topology is stored before any host is resolved, so a getTopology call in between
        // returns an empty result rather than the previous run's data.
        topology = runTopology;

        // Nothing runs until subscription. Each subscriber starts its own resolution pipeline,
        // which works on this run's topology and its own notifier.
        return Flux.create(topologyEventFluxSink -> {

                    TopologyEventNotifier runNotifier = new TopologyEventNotifierImpl(topologyEventFluxSink);
                    // The singleton's field points at the latest subscription's notifier. The run
                    // copy keeps its own reference, so a later subscription cannot redirect this
                    // run's events.
                    setTopologyEventNotifier(runNotifier);
                    SimpleLldpTopologyDiscovery run = newRun(runTopology, runNotifier);

                    // The inner chain is subscribed here and its Disposable is not kept, so it is
                    // not tied to the outer subscription. Events reach subscribers only through
                    // runNotifier.
                    topologyHostResolver.resolveHosts(runTopology, runNotifier,
                                    topologyDiscoveryStateProvider, deviceList)
                            .doOnError(throwable -> {
                                log.warn("Seed host resolving aborted due to exception "
                                        + throwable.getClass().getSimpleName() +
                                        ": " + throwable.getMessage());

                                // The error is forwarded to the sink. Because then passes the
                                // error on, topologyDataProcessing does not run after a resolving
                                // failure.
                                runNotifier.topologyError(throwable);
                            })
                            .then(Mono.fromRunnable(run::topologyDataProcessing))
                            .doAfterTerminate(
                                    () -> {
                                        stopWatch.stop();
                                        String completionInfo = EXECUTION_COMPLETED_PREFIX
                                                + stopWatch.getTotalTimeSeconds();

                                        if (log.isDebugEnabled()) {
                                            log.debug(completionInfo);
                                        }

                                        notificationService.notify(new NotificationDto(
                                                NotificationDto.NotificationType.TOPOLOGY_OPERATION_COMPLETED,
                                                NotificationDto.Severity.INFO,
                                                List.of(EXECUTION_COMPLETED_MESSAGE)));
                                    }
                            )
                            .subscribe();
                }
        );
    }

    /**
     * Copies the collaborators into a fresh, unmanaged instance whose topology and notifier are
     * fixed to this run. A later discoverTopology call that rebinds the singleton's fields
     * therefore cannot change what this run processes or where it reports.
     */
    private SimpleLldpTopologyDiscovery newRun(Topology runTopology, TopologyEventNotifier runNotifier) {
        SimpleLldpTopologyDiscovery run = new SimpleLldpTopologyDiscovery();
        run.topology = runTopology;
        run.topologyEventNotifier = runNotifier;
        run.deviceInventoryService = deviceInventoryService;
        run.notificationService = notificationService;
        run.topologyHostResolver = topologyHostResolver;
        run.topologyConnectionResolver = topologyConnectionResolver;
        run.topologyDiscoveryStateProvider = topologyDiscoveryStateProvider;
        return run;
    }

    @Override
    public TopologyContent getTopology() {
        if (log.isDebugEnabled()) {
            log.debug("");
            topology.getHosts().forEach(topologyHost ->
                    log.debug(topologyHost.toHostDebugInfo()));
            log.debug("");
            topology.getConnections().forEach(topologyConn ->
                    log.debug(topologyConn.toDebugInfo()));
            log.debug("");
        }

        // Reads whichever topology the most recent discoverTopology call stored.
        return new TopologyContent(topology.getHosts(), topology.getConnections());
    }

    /**
     * Seed candidates are devices in READYP5 state whose classification is not HIEOS. An empty
     * result makes discoverTopology fail.
     */
    List<UUID> getReadyP5Devices() {
        return deviceInventoryService.getAllDevices().stream()
                .filter(device -> DeviceState.READYP5 == device.getState()
                        && DeviceClassification.HIEOS != device.getClassification())
                .map(Device::getId).toList();
    }

    /**
     * Runs after seed hosts are resolved. Non-seed hosts are added before connections so
     * resolveConnections can find them as remote ends. Inventory merging follows, and cleanup
     * comes last because the earlier steps read the aux port info it clears.
     */
    void topologyDataProcessing() {
        // A canceled discovery skips all processing but still completes the stream normally.
        if (topologyDiscoveryStateProvider.isTopologyDiscoveryCanceled()) {
            if (log.isDebugEnabled()) {
                log.debug("all topology data processing skipped");
            }
        } else {
            try {
                //incorporate non seed hosts
                handleNonSeedHosts();

                //incorporate connections
                topologyConnectionResolver.resolveConnections(topology, topologyEventNotifier);

                //merge data from DeviceInventoryService
                mergeInventoryToResult();

                cleanup();
            } catch (Exception exception) {
                log.warn("processing topology data aborted due to exception "
                        + exception.getClass().getSimpleName() + ": " + exception.getMessage());
                // An exception ends the stream with an error instead of the completion signal.
                // Cleanup is skipped too, so aux info stays on the hosts.
                topologyEventNotifier.topologyError(exception);
                return;
            }
        }
        topologyEventNotifier.topologyCompleted();
    }

    /**
     * Neighbours get device IDs before they are added, so each TOPOLOGY_ELEMENT_ADDED event
     * already carries one.
     */
    void handleNonSeedHosts() {

        List<TopologyHost> nonSeedHostList = buildNonSeedHostsFromAuxInfo();

        updateNonSeedHostsWithInventoryInfo(nonSeedHostList);

        nonSeedHostList.forEach(nonSeedHost -> {
            topology.addHost(nonSeedHost);
            if (log.isDebugEnabled()) {
                log.debug("adding non seed host " +
                        nonSeedHost.getIpAddresses().iterator().next() + " to topology");
            }
            topologyEventNotifier.notify(new TopologyEvent(TopologyEvent.Type.TOPOLOGY_ELEMENT_ADDED,
                    Collections.singletonList(nonSeedHost), Collections.emptyList()));
        });
    }

    /**
     * Walks the aux port info of every host currently in the topology, which at this point are the
     * resolved seeds. Any neighbour whose address belongs to such a host is left out, and a
     * neighbour seen from several ports is merged into one host.
     */
    List<TopologyHost> buildNonSeedHostsFromAuxInfo() {

        List<TopologyHost> nonSeedHostList = new ArrayList<>();//construct from Aux data

        Set<InetAddress> seedHostAddressSet = new HashSet<>();
        topology.getHosts().forEach(topologyHost ->
                seedHostAddressSet.addAll(topologyHost.getIpAddresses()));

        Set<InetAddress> nonSeedHostAddressSet = new HashSet<>();

        topology.getHosts().forEach(topologyHost -> {

            Map<Integer, TopologyHost.AuxPortInfo> auxPortInfo = topologyHost.getAuxPortInfoByPortNum();

            for (Map.Entry<Integer, TopologyHost.AuxPortInfo> entry : auxPortInfo.entrySet()) {

                handleAuxPortInfoEntry(seedHostAddressSet,
                        nonSeedHostAddressSet, nonSeedHostList, entry.getValue());
            }
        });

        return nonSeedHostList;
    }

    /**
     * Processes one remote-neighbour entry, acting on the first address that decides a case and
     * then stopping. A seed address ends the loop with no change. An address already held by a
     * built non-seed host adds this entry's port and addresses to that host. An unseen address
     * creates a new host. If the address set holds an address but no listed host has it, the next
     * address is tried.
     */
    void handleAuxPortInfoEntry(Set<InetAddress> seedHostAddressSet,
                                Set<InetAddress> nonSeedHostAddressSet,
                                List<TopologyHost> nonSeedHostList,
                                TopologyHost.AuxPortInfo entry) {

        List<InetAddress> neighbourAddressList = entry.getNeighborIps();

        // An entry with no neighbour addresses yields no host; it is only logged.
        if (neighbourAddressList == null || neighbourAddressList.isEmpty()) {
            log.warn("invalid null or empty neighbour IP list for host with chassis id " +
                    entry.getLldpRemChassisId());
            return;
        }

        for (InetAddress inetAddress : neighbourAddressList) {

            //no action for seed hosts
            if (seedHostAddressSet.contains(inetAddress)) {
                break;
            }

            if (nonSeedHostAddressSet.contains(inetAddress)) {

                //search for the host with this IP and update it
                InetAddress addressFound = inetAddress;
                // Example: an entry [A, B] with neither address known creates host H and records A
                // and B. A later entry [B] from another seed port finds B in the set, locates H,
                // and adds a second port to it.
                Optional<TopologyHost> nonSeedHostOptional = nonSeedHostList.stream()
                        .filter(topologyHost ->
                                topologyHost.getIpAddresses().contains(addressFound)).findAny();

                if (nonSeedHostOptional.isPresent()) {
                    //update existing host
                    TopologyHost nonSeedHost = nonSeedHostOptional.get();
                    updateProcessingNonSeedHost(nonSeedHost, entry);
                    //update non seed host IP address set
                    nonSeedHostAddressSet.addAll(neighbourAddressList);
                    break;
                }
            } else {

                //create new host
                TopologyHost nonSeedHost = new TopologyHost(entry.getLldpRemChassisId(),
                        entry.getLldpRemSysName(), false);
                updateProcessingNonSeedHost(nonSeedHost, entry);
                nonSeedHostList.add(nonSeedHost);

                //update non seed host IP address set
                nonSeedHostAddressSet.addAll(neighbourAddressList);
                break;
            }
        }
    }

    /**
     * Adds all neighbour addresses to the host. It also adds one port, built from the remote port
     * ID and description, with module and port numbers parsed from the description by MibUtils,
     * plus the remote MAC when one is known. Used for both new and existing hosts, so every entry
     * that reaches a host adds a port to it.
     */
    void updateProcessingNonSeedHost(TopologyHost nonSeedHost, TopologyHost.AuxPortInfo entry) {

        List<InetAddress> neighbourAddressList = entry.getNeighborIps();

        nonSeedHost.addIpAddresses(neighbourAddressList);

        int[] moduleAndPort = MibUtils.getModuleAndPortFromIfDescription(entry.getLldpRemPortDescr());
        nonSeedHost.addPort(new TopologyPort(-1, -1, entry.getLldpRemPortId(),
                entry.getLldpRemPortDescr(), 0.0, "Unavailable",
                moduleAndPort[0], moduleAndPort[1]));
        if (entry.getRemoteMacAddress() != null) {
            nonSeedHost.addMacAddress(entry.getRemoteMacAddress());
        }
    }

    /**
     * Assign device IDs to the non-seed hosts.
     * First attempt is to match a non-seed host MAC address to the known inventory devices.
     * When there is no MAC address match, non-seed host IP addresses are matched to the
     * inventory devices' IP addresses.
     */
    void updateNonSeedHostsWithInventoryInfo(List<TopologyHost> nonSeedHostsList) {

        nonSeedHostsList.forEach(topologyHost -> {

            UUID id = getDeviceIdForHostMac(topologyHost);

            if (id != null) {
                topologyHost.setDeviceId(id);
            } else {
                // get ID for host by its IP address
                // if there is no such host in the inventory, random ID is used
                id = getDeviceIdForHostIpAddress(topologyHost);
                // A host with no inventory match gets a random ID, so mergeInventoryToResult does
                // not pair it with any device.
                topologyHost.setDeviceId(Objects.requireNonNullElseGet(id, UUID::randomUUID));
            }
        });
    }

    /**
     * Returns the ID of the first inventory device whose MAC, converted by MibUtils, equals any
     * converted MAC of the host; otherwise returns null. Both sides go through the same conversion
     * so they are compared in the same form. Null entries in the host set are skipped.
     */
    UUID getDeviceIdForHostMac(TopologyHost topologyHost) {

        Set<MacAddress> topologyHostMacAddresses = topologyHost.getMacAddresses();

        for (Device device : deviceInventoryService.getAllDevices()) {

            String deviceMac = MibUtils.getLldpIdFromAnyMacLikeString(device.getMacAddress());

            // The host's MAC list is rebuilt for every device, so cost grows with devices times
            // MACs.
            boolean deviceHasMac = topologyHostMacAddresses.stream()
                    .filter(Objects::nonNull)
                    .map(MacAddress::toString)
                    .map(MibUtils::getLldpIdFromAnyMacLikeString)
                    .toList().contains(deviceMac);

            if (deviceHasMac) {
                return device.getId();
            }
        }

        return null;
    }

    /**
     * Tries the host's addresses in the set's iteration order against a map of each device's
     * usable address, and returns the first hit or null. A host with no addresses returns before
     * the inventory is read.
     */
    UUID getDeviceIdForHostIpAddress(TopologyHost topologyHost) {

        Set<InetAddress> addresses = topologyHost.getIpAddresses();

        if (addresses.isEmpty()) {
            return null;
        }

        Iterator<InetAddress> addressIterator = addresses.iterator();

        Map<InetAddress, UUID> inetAddressToIdMapping = getInetAddressToIdMapping();

        while (addressIterator.hasNext()) {
            InetAddress currentAddress = addressIterator.next();

            if (inetAddressToIdMapping.containsKey(currentAddress)) {
                return inetAddressToIdMapping.get(currentAddress);
            }
        }

        return null;
    }

    /**
     * Devices without a usable address are left out. If two devices share an address, the later
     * one in inventory order overwrites the earlier.
     */
    Map<InetAddress, UUID> getInetAddressToIdMapping() {

        Map<InetAddress, UUID> result = new HashMap<>();

        for (Device device : deviceInventoryService.getAllDevices()) {
            Optional<InetAddress> deviceAddressOptional = device.getUsableInetAddress();

            deviceAddressOptional.ifPresent(inetAddress -> result.put(inetAddress, device.getId()));
        }

        return result;
    }

    void cleanup() {
        if (log.isDebugEnabled()) {
            log.debug("cleaning topology");
        }
        //remove unused topology aux info
        topology.clearAuxInfo();
    }

    /**
     * Collects and removes unconnected hosts under the topology lock, then sends one
     * TOPOLOGY_ELEMENT_REMOVED event per host after releasing it. toList gathers the hosts first,
     * so the host collection is not changed while it is being streamed.
     */
    void removeUnconnectedHosts() {
        List<TopologyHost> toBeRemoved;

        synchronized (topology) {
            toBeRemoved =
                    topology.getHosts().stream()
                            .filter(topologyHost -> !topology.isHostConnected(topologyHost))
                            .toList();
            toBeRemoved.forEach(topologyHost -> topology.removeHost(topologyHost));
        }

        //notify about removal
        toBeRemoved.forEach(topologyHost -> {
            topologyEventNotifier.notify(new TopologyEvent(TopologyEvent.Type.TOPOLOGY_ELEMENT_REMOVED,
                    Collections.singletonList(topologyHost), Collections.emptyList()));
        });
    }

    /**
     * Adds and announces a host for each inventory device that no topology host claims by device
     * ID. Every host must have a non-null device ID here, or equals throws. Example: with hosts
     * for D1 and D2 and an inventory of D1, D2 and D3, only D3 gets a new host and an event.
     * Unlike removeUnconnectedHosts, events are sent while the lock is held.
     */
    void mergeInventoryToResult() {
        List<TopologyHost> addedHosts = new ArrayList<>();
        synchronized (topology) {

            Collection<Device> allDevices = deviceInventoryService.getAllDevices();

            for (Device device : allDevices) {
                UUID deviceId = device.getId();

                Optional<TopologyHost> optional =
                        topology.getHosts().stream()
                                .filter(topologyHost -> topologyHost.getDeviceId().equals(deviceId))
                                .findFirst();

                optional.ifPresentOrElse(topologyHost -> {

                }, () -> {
                    TopologyHost hostToBeAdded = getTopologyHostForDevice(device);
                    topology.addHost(hostToBeAdded);
                    addedHosts.add(hostToBeAdded);
                });
            }

            //notify about addition
            addedHosts.forEach(addedHost ->
                    topologyEventNotifier.notify(new TopologyEvent(TopologyEvent.Type.TOPOLOGY_ELEMENT_ADDED,
                            Collections.singletonList(addedHost), Collections.emptyList()))
            );
        }
    }

    /**
     * Builds a non-seed host from inventory data: system name, device ID, MAC, and the IPv4 and
     * IPv6 addresses that are present, non-blank and resolvable. Addresses that throw
     * UnknownHostException are silently left out.
     */
    private TopologyHost getTopologyHostForDevice(Device device) {
        TopologyHost result =
                new TopologyHost("", device.getSystem().getName(), false);
        result.setDeviceId(device.getId());
        Device.Ipv4 ipv4 = device.getIpv4();
        if (ipv4 != null && ipv4.getAddress() != null && !ipv4.getAddress().isBlank()) {
            try {
                result.addIpAddress(InetAddress.getByName(ipv4.getAddress()));
            } catch (UnknownHostException e) {
                //ignore
            }
        }
        List<Device.Ipv6> ipv6List = device.getIpv6();
        if (ipv6List != null) {
            ipv6List.forEach(ipv6 -> {
                if (ipv6 != null && ipv6.getAddress() != null
                        && !ipv6.getAddress().isBlank()) {
                    try {
                        result.addIpAddress(InetAddress.getByName(ipv6.getAddress()));
                    } catch (UnknownHostException e) {
                        //ignore
                    }
                }
            });
        }

        result.addMacAddress(new MacAddress(device.getMacAddress()));

        return result;
    }
}
