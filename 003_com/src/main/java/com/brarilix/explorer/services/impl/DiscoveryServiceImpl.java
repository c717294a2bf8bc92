/*
 * Runs device discovery scans through a DiscoveryBlock and turns scan failures into user
 * notifications. performDiscovery merges two protocol scans over the interfaces currently marked
 * selected. Each scan is guarded by its own in-progress flag and is refused while topology
 * discovery runs. Errors from the merged stream are flattened into southbound exceptions, grouped
 * by error key, then deduplicated or filtered per interface before NotificationService is called.
 * Single-device reload and ping requests go straight to the DiscoveryBlock and keep only the first
 * result.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.controllers.model.NotificationDto;
import com.brarilix.explorer.model.NetworkInterface;
import com.brarilix.explorer.services.DiscoveryService;
import com.brarilix.explorer.services.NetworkInterfaceService;
import com.brarilix.explorer.services.NotificationService;
import com.brarilix.explorer.services.TopologyServiceExpl;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.MultipleSouthboundException;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.discovery.DiscoveryBlock;
import com.brarilix.southbound.discovery.DiscoveryDefinition;
import com.brarilix.southbound.discovery.ResultAgent;
import com.brarilix.southbound.discovery.hidiscovery.HiDiscoveryReloadDefinition;
import com.brarilix.southbound.discovery.hidiscovery.HiDiscoveryResultAgent;
import com.brarilix.southbound.discovery.hidiscovery.HiDiscoveryScanDefinition;
import com.brarilix.southbound.discovery.ping.PingResultAgent;
import com.brarilix.southbound.discovery.ping.PingScanDefinition;
import com.brarilix.southbound.discovery.prosoft.ProsoftResultAgent;
import com.brarilix.southbound.discovery.prosoft.ProsoftScanDefinition;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.Exceptions;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.concurrent.Queues;

@Service
@Slf4j
public class DiscoveryServiceImpl implements DiscoveryService {
    /**
     * Passed to both scan definitions; the prosoft definition takes it as a long.
     */
    public static final int SCAN_TIMEOUT = 10000;
    /**
     * Message of the error returned when a scan of the same protocol is already running.
     */
    public static final String SCAN_IN_PROGRESS_TOKEN = "SCAN_ALREADY_IN_PROGRESS";
    /**
     * Prefix for error notification details and log messages, followed by an interface name or by
     * "unknown".
     */
    public static final String SCAN_INTF_ERROR_TOKEN = "SCAN_INTF_ERROR:";

    /**
     * Must equal the number of scans merged in performDiscovery, which is HiDiscovery and Prosoft:
     * an interface gets an empty-result notification only when exactly this many empty-result
     * exceptions name it.
     */
    private static final long NUMBER_OF_PROTOCOLS = 2L;

    /**
     * One flag per protocol, so the two scans can run at the same time but neither can start
     * twice; isDiscoveryInProgress reads both.
     */
    private final AtomicBoolean hiDiscoveryInProgress = new AtomicBoolean(false);
    private final AtomicBoolean prosoftDiscoveryInProgress = new AtomicBoolean(false);

    NetworkInterfaceService networkInterfaceService;
    NotificationService notificationService;
    TopologyServiceExpl topologyServiceExpl;

    private DiscoveryBlock discoveryBlock;

    @Autowired
    public void setNetworkInterfaceService(NetworkInterfaceService networkInterfaceService) {
        this.networkInterfaceService = networkInterfaceService;
    }

    @Autowired
    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Autowired
    public void setTopologyDiscoveryService(TopologyServiceExpl topologyServiceExpl) {
        this.topologyServiceExpl = topologyServiceExpl;
    }

    @Autowired
    public void setDiscoveryBlock(DiscoveryBlock discoveryBlock) {
        this.discoveryBlock = discoveryBlock;
    }

    @Override
    public Mono<HiDiscoveryResultAgent> reloadHiDevice(String deviceId, InetAddress address, int timeout) {
        HiDiscoveryReloadDefinition hiDiscoveryReloadDefinition = new HiDiscoveryReloadDefinition(
                deviceId,
                address,
                timeout
        );

        // next takes the first result and cancels the rest, and the Mono completes empty if the
        // block emits nothing. No in-progress flag or topology check applies to a reload.
        return discoveryBlock.performDiscovery(hiDiscoveryReloadDefinition)
                .cast(HiDiscoveryResultAgent.class)
                .next();
    }

    /**
     * Both scan methods run while the stream is being built, so their flags are taken and the
     * interfaces are read even before anyone subscribes. Example: the HiDiscovery scan fails with
     * one SouthboundException and Prosoft completes; its notification is sent, the Prosoft results
     * are kept and the stream completes. A lone SCAN_ALREADY_IN_PROGRESS RuntimeException matches
     * neither predicate, so it sends nothing and reaches the subscriber.
     */
    @Override
    public Flux<ResultAgent> performDiscovery() {
        // mergeDelayError lets both scans finish even if one fails; two failures arrive as one
        // composite error that Exceptions.isMultiple recognises. A composite ends the stream quietly
        // only when it holds southbound failures alone, so two refused scans stay an error.
        return Flux.mergeDelayError(
                        Queues.SMALL_BUFFER_SIZE,
                        performHiDiscovery().cast(ResultAgent.class),
                        performProsoftDiscovery().cast(ResultAgent.class)
                )
                .doOnError(
                        (e) -> Exceptions.isMultiple(e)
                                || e instanceof MultipleSouthboundException
                                || e instanceof SouthboundException,
                        this::sendNotificationsForException
                )
                .onErrorComplete(
                        (e) -> Exceptions.isMultiple(e) && Arrays.stream(e.getSuppressed()).allMatch(
                                (s) -> s instanceof SouthboundException || s instanceof MultipleSouthboundException)
                                || e instanceof MultipleSouthboundException
                                || e instanceof SouthboundException);
    }

    /**
     * Reads the selected interfaces at call time; an empty selection is passed on unchanged.
     */
    public Flux<HiDiscoveryResultAgent> performHiDiscovery() {
        List<String> interfaceNames = getInterfaces();
        HiDiscoveryScanDefinition hiDiscoveryScanDefinition = new HiDiscoveryScanDefinition();
        hiDiscoveryScanDefinition.setTimeout(SCAN_TIMEOUT);
        hiDiscoveryScanDefinition.setNetworkInterfaces(interfaceNames);

        return performDiscovery(hiDiscoveryInProgress, hiDiscoveryScanDefinition, HiDiscoveryResultAgent.class);
    }

    public Flux<ProsoftResultAgent> performProsoftDiscovery() {
        List<String> interfaceNames = getInterfaces();
        ProsoftScanDefinition prosoftScanDefinition = new ProsoftScanDefinition();
        prosoftScanDefinition.setTimeout((long) SCAN_TIMEOUT);
        prosoftScanDefinition.setNetworkInterfaces(interfaceNames);

        return performDiscovery(prosoftDiscoveryInProgress, prosoftScanDefinition, ProsoftResultAgent.class);
    }

    /**
     * Names of the interfaces whose selected flag is true, kept in the order
     * NetworkInterfaceService returns them.
     */
    private List<String> getInterfaces() {
        List<NetworkInterface> interfaces = networkInterfaceService.getNetworkInterfaces();
        return interfaces
                .stream()
                .filter(NetworkInterface::getSelected)
                .map(NetworkInterface::getName)
                .toList();
    }

    private <T extends ResultAgent> Flux<T> performDiscovery(AtomicBoolean scanInProgress,
                                                             DiscoveryDefinition discoveryDefinition,
                                                             Class<T> resultAgentType) {
        // Checked and set in one step when the method is called, not on subscription; a second
        // call returns an error Flux and leaves the running scan alone. Every terminal path below
        // (error, complete, cancel) clears it again.
        if (!scanInProgress.compareAndSet(false, true)) {
            return Flux.error(new RuntimeException(SCAN_IN_PROGRESS_TOKEN));
        }

        // Checked after the flag has been taken, so the flag is cleared before refusing; without
        // that the protocol would stay marked busy.
        if (topologyServiceExpl.isTopologyDiscoveryInProgress()) {
            scanInProgress.set(false);
            return Flux.error(new RuntimeException("TOPOLOGY_DISCOVERY_IN_PROGRESS"));
        }

        // If the block emits a different agent type, cast fails the stream with
        // ClassCastException, and doOnError then clears the flag.
        return discoveryBlock.performDiscovery(discoveryDefinition)
                .cast(resultAgentType)
                .doOnError(e -> scanInProgress.set(false))
                .doOnComplete(() -> scanInProgress.set(false))
                .doOnCancel(() -> scanInProgress.set(false));
    }

    /**
     * Accepts a lone SouthboundException, a MultipleSouthboundException or a composite holding
     * either kind, and flattens them into one stream of SouthboundException for
     * sendNotificationsForFlux. A lone exception keyed EMPTY_RESULT falls through to the last
     * branch and is only logged. That matches filterEmptyScanResultExceptions, where a single
     * empty result for an interface would be dropped anyway.
     */
    private void sendNotificationsForException(Throwable ex) {
        Flux<SouthboundException> flux;
        if (ex instanceof SouthboundException && !ErrorKey.EMPTY_RESULT.equals(((SouthboundException) ex).getKey())) {
            flux = Flux.just((SouthboundException) ex);
        } else if (ex instanceof MultipleSouthboundException) {
            flux = Flux.fromIterable(((MultipleSouthboundException) ex).getExceptions());
        } else if (Exceptions.isMultiple(ex)) {
            // Suppressed exceptions are sorted by kind. Southbound ones pass as they are, multiple
            // ones are expanded into the exceptions they contain, and anything else is logged and
            // contributes nothing.
            flux = Flux.fromArray(ex.getSuppressed())
                    .groupBy(
                            (e) -> {
                                if (e instanceof SouthboundException) {
                                    return "se";
                                } else if (e instanceof MultipleSouthboundException) {
                                    return "mse";
                                }
                                return "other";
                            }
                    )
                    .flatMap((f) -> {
                        Flux<SouthboundException> fx = Flux.empty();
                        switch (f.key()) {
                            case "se":
                                fx = f.cast(SouthboundException.class);
                                break;
                            case "mse":
                                fx = f.cast(MultipleSouthboundException.class)
                                        .flatMapIterable(MultipleSouthboundException::getExceptions);
                                break;
                            default:
                                // thenMany lets the logging pass finish and then switches to the
                                // still-empty fx, so throwables of other kinds emit no items.
                                fx = f.doOnNext((e) -> log.warn("", e)).thenMany(fx);
                        }
                        return fx;
                    });
        } else {
            log.warn("", ex);
            return;
        }
        sendNotificationsForFlux(flux);
    }

    /**
     * Grouping by error key gives each key its own filter, and keys other than the two named pass
     * through unfiltered. The subscribe call runs the pipeline on its own: the caller gets nothing
     * back and does not wait for the notifications.
     */
    private void sendNotificationsForFlux(Flux<SouthboundException> flux) {
        flux.groupBy((se) -> switch (se.getKey()) {
                    case BAD_ARGUMENT -> "bad_argument";
                    case EMPTY_RESULT -> "empty_result";
                    default -> "other";
                })
                .flatMap((f) -> {
                    Flux<? extends SouthboundException> fx = f;
                    switch (f.key()) {
                        case "empty_result":
                            fx = filterEmptyScanResultExceptions(f);
                            break;
                        case "bad_argument":
                            fx = filterBadArgumentExceptions(f);
                            break;
                    }
                    return fx;
                })
                .doOnNext(this::sendNotificationFor)
                .subscribe();
    }

    /**
     * Keeps one exception per interface, the first one received, so the same interface failing
     * with a bad argument in both protocols yields a single notification.
     */
    private Flux<SouthboundException> filterBadArgumentExceptions(Flux<SouthboundException> flux) {
        return flux
                .groupBy(DiscoveryServiceImpl::getNetworkInterface)
                .flatMap((f) -> f.collectList()
                        .map(List::getFirst));
    }

    // An interface is reported as empty only when every protocol returned an empty result for it
    private Flux<SouthboundException> filterEmptyScanResultExceptions(Flux<SouthboundException> flux) {
        // Example: both protocols report EMPTY_RESULT for interface A and only one reports it for
        // B. A's group holds two entries and emits its last one, while B's holds one and emits
        // nothing. collectList waits for each group to complete, so these notifications appear
        // only after the whole flux ends.
        return flux
                .groupBy(DiscoveryServiceImpl::getNetworkInterface)
                .flatMap((f) -> f.collectList()
                        .flatMap((l) -> {
                            if (l.size() == (NUMBER_OF_PROTOCOLS)) {
                                return Mono.just(l.getLast());
                            }
                            return Mono.empty();
                        }));
    }

    /**
     * Maps each key to a notification. A bad argument becomes an ERROR with the interface name and
     * message, and an empty result becomes an INFO naming the interface. Any other key is logged
     * and sent as an ERROR with "unknown" in place of an interface name.
     */
    private void sendNotificationFor(SouthboundException se) {
        switch (se.getKey()) {
            case BAD_ARGUMENT:
                sendInterfaceScanFailedNotification(getNetworkInterface(se), se.getMessage());
                break;
            case EMPTY_RESULT:
                sendEmptyResultForInterfaceNotification(getNetworkInterface(se));
                break;
            default:
                log.warn(SCAN_INTF_ERROR_TOKEN + "unknown", se);
                notificationService.notify(new NotificationDto(
                        NotificationDto.NotificationType.DISCOVERY_OPERATION,
                        NotificationDto.Severity.ERROR,
                        List.of(SCAN_INTF_ERROR_TOKEN + "unknown",
                                se.getMessage())
                ));
        }

    }

    /**
     * Reads the interface name from position 1 of the exception's additional info. At least two
     * entries are needed, with a String at index 1; otherwise get or the cast throws.
     */
    private static String getNetworkInterface(SouthboundException se) {
        return (String) se.getAdditionalInfo().get(1);
    }

    private void sendInterfaceScanFailedNotification(String networkInterfaceName, String additionalInfo) {
        // A null message gives a one-element detail list holding only the prefixed interface name.
        List<String> details = (additionalInfo == null) ? Collections.singletonList(SCAN_INTF_ERROR_TOKEN + networkInterfaceName) :
                Arrays.asList(SCAN_INTF_ERROR_TOKEN + networkInterfaceName, additionalInfo);
        notificationService.notify(new NotificationDto(
                NotificationDto.NotificationType.DISCOVERY_OPERATION,
                NotificationDto.Severity.ERROR,
                details
        ));
    }

    private void sendEmptyResultForInterfaceNotification(String networkInterfaceName) {
        notificationService.notify(new NotificationDto(
                NotificationDto.NotificationType.EMPTY_SCAN_RESULT_FOR_NETWORK_INTERFACE,
                NotificationDto.Severity.INFO,
                Collections.singletonList(networkInterfaceName)
        ));
    }

    @Override
    public synchronized boolean isDiscoveryInProgress() {
        return hiDiscoveryInProgress.get() || prosoftDiscoveryInProgress.get();
    }

    @Override
    public Flux<PingResultAgent> performIcmpScan(List<InetAddress> inetAddressList, Long timeout, Integer count) {
        return Flux.error(new UnsupportedOperationException("not yet supported"));
    }

    @Override
    public Mono<PingResultAgent> pingHost(InetAddress address, Long timeout, Integer count) {
        PingScanDefinition pingScanDefinition = new PingScanDefinition(
                Collections.singletonList(address),
                timeout,
                count
        );

        // Only the first ping result is used. Every failure is turned into notifications, and
        // onErrorComplete then swallows any Exception so the Mono completes empty. A
        // non-southbound error, such as a timeout, is wrapped with key EXCEPTION; that key reaches
        // the default branch of sendNotificationFor and is sent as an "unknown" ERROR.
        return discoveryBlock.performDiscovery(pingScanDefinition)
                .cast(PingResultAgent.class)
                .next()
                .doOnError((e) -> {
                    if (e instanceof SouthboundException) {
                        sendNotificationsForException((SouthboundException) e);
                    } else if (e instanceof MultipleSouthboundException) {
                        ((MultipleSouthboundException) e).getExceptions().forEach(this::sendNotificationsForException);
                    } else {
                        sendNotificationsForException(new SouthboundException(e, ErrorKey.EXCEPTION));
                    }
                })
                .onErrorComplete(Exception.class);
    }

}
