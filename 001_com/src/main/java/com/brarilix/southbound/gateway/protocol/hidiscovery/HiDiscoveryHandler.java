/*
 * Runs discovery scans, reads and writes over the chosen network interfaces and turns each device
 * it finds into a response. Requests are checked, filled in from a cache of devices seen earlier,
 * and split into one job per interface. Jobs run one after another on each interface but in
 * parallel across interfaces, and every response is written back into the cache. GET and SET
 * therefore work only after some earlier response has found the device. Library calls that report
 * through callbacks are bridged into Flux and Mono sinks.
 */
package com.brarilix.southbound.gateway.protocol.hidiscovery;

import com.brarilix.southbound.gateway.management.NetworkInterfaceService;
import com.brarilix.southbound.gateway.protocol.ProtocolHandler;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.error.EmptyScanResultException;
import com.brarilix.southbound.gateway.protocol.error.ErrorKey;
import com.brarilix.southbound.gateway.protocol.error.ProtocolGatewayException;

import hmi.network.base.utils.InetAddressUtils;
import hmi.network.hidiscovery.v2.HiDiscoveryDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryDeviceSNMP;
import hmi.network.hidiscovery.v2.HiDiscoveryService;
import hmi.network.hidiscovery.v2.NetworkServiceDatagram;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;
import reactor.util.concurrent.Queues;

@Slf4j
@Component
public class HiDiscoveryHandler implements ProtocolHandler {

    /**
     * Maps a device ID to the interface it was last seen on and an empty clone of its device. It
     * is shared by all concurrent interface groups, hence synchronized; entries are added or
     * replaced after each response and never removed here.
     */
    private final Map<String, AbstractMap.SimpleEntry<String, HiDiscoveryDevice>> cache = Collections.synchronizedMap(new HashMap<>());


    private final NetworkInterfaceService nifService;

    static {
        // Runs once when the class loads, so the registration comes before any request is handled.
        HiDiscoveryDeviceSNMP.addEnterprise("248", "Example Industrial Networks Ltd");
    }

    public HiDiscoveryHandler(@Autowired NetworkInterfaceService nifService) {
        this.nifService = nifService;
    }

    @Override
    public String getProtocol() {
        return HiDiscoveryRequest.PROTOCOL_HIDISCOVERY;
    }

    @Override
    public Mono<List<HiDiscoveryResponse>> processMono(Collection<Request> requests) {
        // Because errors are delayed, one failing request fails the whole list, but only after the
        // other jobs have finished.
        return processFlux(requests).collectList();
    }

    @Override
    public Flux<HiDiscoveryResponse> processFlux(Collection<Request> requests) {
        // cast makes a request of any other type fail the stream, and concatMap keeps input order
        // through validation and the cache lookup. Each request then becomes one (interface,
        // request) pair per interface, so a request that names no interface and has no cached
        // device yields nothing. Example: A on eth0 and eth1 plus B on eth0 give the groups eth0
        // [A, B] and eth1 [A]; eth0 runs A then B while eth1 runs A.
        return Flux.fromIterable(requests).cast(HiDiscoveryRequest.class)
                .concatMap(this::verifyInput)
                .concatMap(this::addHiDiscoveryDevice)
                .concatMapIterable(
                    r -> r.getNetworkInterfaces()
                            .stream().map(nif -> new AbstractMap.SimpleEntry<>(nif, r)).toList()
                )
                .groupBy(AbstractMap.SimpleEntry::getKey)
                .flatMapDelayError(
                        f -> Flux.concat(
                                f.map(e -> processRequest(e.getKey(), e.getValue()).onErrorMap(ProtocolGatewayException.class, ex -> {
                            // Attaches the request whose interface job failed, so the caller can
                            // match the error to it.
                            ex.setRequest(e.getValue());
                            return ex;
                        }))),
                        Queues.SMALL_BUFFER_SIZE,  // concurrency
                        Queues.XS_BUFFER_SIZE   // prefetch per group
                ).map(this::removeHiDiscoveryDevice);
    }

    /**
     * GET and SET without a device ID fail with BAD_ARGUMENT before any network work.
     */
    private Mono<HiDiscoveryRequest> verifyInput(HiDiscoveryRequest request) {
        if(!HiDiscoveryCommand.SCAN.equals(request.getCommand()) && request.getDeviceId() == null) {
            return Mono.error(new ProtocolGatewayException("Device ID should not be empty for get and set requests", ErrorKey.BAD_ARGUMENT, request));
        }
        return Mono.just(request);
    }

    private Mono<HiDiscoveryRequest> addHiDiscoveryDevice(HiDiscoveryRequest request) {
        // Any request with a device ID, even a SCAN, must find it in the cache.
        if(request.getDeviceId() != null) {
            if(!cache.containsKey(request.getDeviceId()))
                return Mono.error(new ProtocolGatewayException("Device " + request.getDeviceId() + " not found. Please do a scan before",
                        ErrorKey.DEVICE_NOT_FOUND, request));

            AbstractMap.SimpleEntry<String, HiDiscoveryDevice> entry = cache.get(request.getDeviceId());

            // The cached device becomes the template that get and set send. The cached interface
            // is appended to the request's own list, so the device is also addressed where it was
            // last seen.
            request.setHiDiscoveryDevice(entry.getValue());
            request.getNetworkInterfaces().add(entry.getKey());
        }
        return Mono.just(request);
    }

    private HiDiscoveryResponse removeHiDiscoveryDevice(HiDiscoveryResponse response) {
        // Caches an empty clone under the device ID together with the interface it answered on,
        // then clears the full device from the response that goes out.
        cache.put(response.getDeviceId(), new AbstractMap.SimpleEntry<>(response.getNetworkInterface(), response.getHiDiscoveryDevice().newEmptyClone()));
        response.setHiDiscoveryDevice(null);
        return response;
    }

    private Flux<HiDiscoveryResponse> processRequest(String networkInterface, HiDiscoveryRequest r) {

        // SCAN may emit many responses and fails with EmptyScanResultException when none arrive;
        // GET and SET emit at most one.
        switch (r.getCommand()) {
        case SCAN:
            return scanNetwork(r.getId(), networkInterface, r.getTimeout())
                    .switchIfEmpty(Flux.error(new EmptyScanResultException(networkInterface, "hidiscovery")));
        case GET:
            return Flux.from(get(networkInterface, r));
        case SET:
            return Flux.from(set(networkInterface, r));
        default:
            return Flux.error(new ProtocolGatewayException("Command + " + r.getCommand() + " is not known", ErrorKey.BAD_ARGUMENT));
        }
    }

    private Flux<HiDiscoveryResponse> scanNetwork(UUID requestId, String networkInterface, int timeout) {
        // The interface lookup runs only on subscription, and a lookup failure ends the flux with
        // that error.
        return Flux.create(sink -> {
            NetworkInterface nif;
            try {
                nif = nifService.getNetworkInterface(networkInterface, HiDiscoveryRequest.PROTOCOL_HIDISCOVERY);
            } catch (ProtocolGatewayException e) {
                sink.error(e);
                return;
            }
            new NetworkServiceDatagram(nif, timeout).scan(Optional.of((Consumer<HiDiscoveryDevice>) device -> {
                        // Null or faulty device reports are logged and skipped, so they neither
                        // end the scan nor count as a result.
                        if(device != null && !device.hasError()) {
                            HiDiscoveryResponse response = new HiDiscoveryResponse(requestId);
                            response.setNetworkInterface(networkInterface);
                            // The same lock guards the terminal signals below, so no device is
                            // emitted while completion is being signalled.
                            synchronized (sink) {
                                sink.next(updateResponse(response, device));
                            }
                        } else {
                            log.warn("HiDiscoveryDevice is null or has an error: " + (device == null ? null : device.getErrorString()));
                        }
                    }),
                    HiDiscoveryService.DataFormat.SNMP_AND_JSON)
                    .whenComplete((scanResult, exception) -> {
                synchronized (sink) {
                    if(exception != null) {
                        // A failed scan call becomes an EXCEPTION error; otherwise the flux
                        // completes, possibly with no items.
                        sink.error(new ProtocolGatewayException(exception, ErrorKey.EXCEPTION));
                    } else {
                        sink.complete();
                    }
                }
            });
        });
    }

    /**
     * Unlike scan, the interface is looked up at call time, and a lookup failure becomes an error
     * Mono.
     */
    private Mono<HiDiscoveryResponse> get(String networkInterface, HiDiscoveryRequest r) {
        NetworkInterface nif;
        try {
            nif = nifService.getNetworkInterface(networkInterface, HiDiscoveryRequest.PROTOCOL_HIDISCOVERY);
        } catch (ProtocolGatewayException e) {
            return Mono.error(e);
        }
        HiDiscoveryResponse response = new HiDiscoveryResponse(r.getId());
        response.setNetworkInterface(networkInterface);
        return Mono.<HiDiscoveryResponse> create(sink -> {
            try {
                // Whichever of the device callback and the completion fires first settles the
                // Mono, since a MonoSink keeps only its first signal. An exception thrown by the
                // call itself maps to EXCEPTION.
                new NetworkServiceDatagram(nif, r.getTimeout()).get(r.getInetAddress(), Optional.of(
                        (Consumer<HiDiscoveryDevice>) device -> hiDiscoveryDeviceConsumer(response, sink, device)), r.getHiDiscoveryDevice())
                        .whenComplete((b, e2) -> completionBiConsumer(sink, b, e2));
            } catch(Exception e1) {
                sink.error(new ProtocolGatewayException(e1, ErrorKey.EXCEPTION));
            }
        });
    }

    /**
     * Same flow as get, but it sends a device built from the requested attributes instead of the
     * cached one.
     */
    private Mono<HiDiscoveryResponse> set(String networkInterface, HiDiscoveryRequest r) {
        NetworkInterface nif;
        try {
            nif = nifService.getNetworkInterface(networkInterface, HiDiscoveryRequest.PROTOCOL_HIDISCOVERY);
        } catch (ProtocolGatewayException e) {
            return Mono.error(e);
        }
        HiDiscoveryResponse response = new HiDiscoveryResponse(r.getId());
        response.setNetworkInterface(networkInterface);
        return Mono.<HiDiscoveryResponse> create(sink -> {
            try {
                // getSetDevice runs inside the try, so a setting value of the wrong type fails the
                // Mono with EXCEPTION.
                new NetworkServiceDatagram(nif, r.getTimeout()).set(r.getInetAddress(), Optional.of(
                        (Consumer<HiDiscoveryDevice>) device -> hiDiscoveryDeviceConsumer(response, sink, device)), getSetDevice(r))
                        .whenComplete((b, e2) -> completionBiConsumer(sink, b, e2));
            } catch(Exception e1) {
                sink.error(new ProtocolGatewayException(e1, ErrorKey.EXCEPTION));
            }
        });
    }

    /**
     * Starts from an empty clone of the cached device, so only the attributes named in the request
     * are sent. It needs the device already attached from the cache. Null values are skipped, and
     * an unsupported attribute is only logged.
     */
    private HiDiscoveryDevice getSetDevice(HiDiscoveryRequest r) {
        HiDiscoveryDevice dev = r.getHiDiscoveryDevice().newEmptyClone();

        r.getSetAttributes().forEach((key, value) -> {
            switch (key) {
            case SYSTEM_NAME: {
                Optional.ofNullable(value).map(String.class::cast).ifPresent(dev::setSystemName);
                break;
            }
            case IP_ADDRESS: {
                Optional.ofNullable(value).map(InetAddress.class::cast).ifPresent(inetAddress -> {
                    dev.setIpv4Address(inetAddress.getHostAddress());
                    // disable DHCP when an IPv4 address is set manually.
                    dev.setNetworkProtocol("none");
                });
                break;
            }
            case PREFIX_LENGTH: {
                Optional.ofNullable(value).map(Integer.class::cast).ifPresent(prefixLength -> {
                    dev.setIpv4NetMask(InetAddressUtils.getNetmaskFromSuffix(prefixLength).getHostAddress());
                    // disable DHCP when an IPv4 netmask is set manually.
                    dev.setNetworkProtocol("none");
                });
                break;
            }
            case GATEWAY: {
                Optional.ofNullable(value).map(InetAddress.class::cast).ifPresent(inetAddress -> {
                    dev.setIpv4Gateway(inetAddress.getHostAddress());
                    // disable DHCP when an IPv4 gateway is set manually.
                    dev.setNetworkProtocol("none");
                });
                break;
            }
            case SIGNAL_STATE: {
                Optional.ofNullable(value).map(Boolean.class::cast).ifPresent(dev::setSignaling);
                break;
            }
            default: {
                log.warn("Setting " + key + " is not supported.");
            }
            }
        });

        return dev;
    }

    private void hiDiscoveryDeviceConsumer(HiDiscoveryResponse response, MonoSink<HiDiscoveryResponse> sink, HiDiscoveryDevice device) {
        // A device-level error fails the request with DEVICE_ERROR and the device's error text;
        // otherwise the prepared response is filled in and emitted.
        if(device.hasError()) {
            sink.error(new ProtocolGatewayException(device.getErrorString(), ErrorKey.DEVICE_ERROR));
        } else {
            updateResponse(response, device);
            sink.success(response);
        }
    }

    private void completionBiConsumer(MonoSink<HiDiscoveryResponse> sink, Boolean b, Throwable e) {
        // A result of false means no answer arrived in time and maps to TIMEOUT; an exception maps
        // to EXCEPTION. The final success() is ignored if the sink already has a signal; otherwise
        // it completes the Mono with no value.
        if(Boolean.FALSE.equals(b)) {
            sink.error(new ProtocolGatewayException(ErrorKey.TIMEOUT));
        } else if(e != null) {
            sink.error(new ProtocolGatewayException(e, ErrorKey.EXCEPTION));
        }
        sink.success();
    }

    /**
     * Copies the device's fields into the response and keeps the device itself for the cache step.
     * An address that cannot be parsed is logged and left unset instead of failing the response.
     */
    private HiDiscoveryResponse updateResponse(HiDiscoveryResponse response, HiDiscoveryDevice device) {
        response.setHiDiscoveryDevice(device);
        response.setDeviceId(device.getUuid());
        response.setSystemName(device.getSystemName());
        response.setProductDescription(device.getProductDescription());
        response.setFirmwareVersion(device.getSoftwareVersion());
        response.setMacAddress(device.getMacAddress());
        response.setInterfaceType(device.getInterfaceType());
        try {
            response.setIpv4Address(device.getIpv4Address() != null ? InetAddress.getByName(device.getIpv4Address()) : null);
        } catch (UnknownHostException e) {
            log.warn("Could not set ipv4 address " + device.getIpv4Address());
        }
        try {
            // A missing or empty netmask gives a prefix length of 0.
            response.setIpv4Prefix(netMask2PrefixLength(device.getIpv4NetMask()));
        } catch (UnknownHostException e) {
            log.warn("Could not convert netmask " + device.getIpv4NetMask() + " to a prefix length", e);
        }
        try {
            response.setIpv4Gateway(device.getIpv4Gateway() != null ? InetAddress.getByName(device.getIpv4Gateway()) : null);
        } catch (UnknownHostException e) {
            log.warn("Could not set ipv4 gateway " + device.getIpv4Gateway());
        }
        response.setNetworkProtocol(device.getNetworkProtocol());
        response.setIpv6LinkLocalAddress(device.getIpv6LinkLocalAddress());
        response.setSignaling(device.isSignaling());
        response.setNeedsPasswordChange(device.isPasswordChange());
        // any mode other than read-write is reported as read-only.
        response.setHiDiscoveryMode(HiDiscoveryMode.READ_WRITE.name.equals(device.getDiscoveryMode()) ? HiDiscoveryMode.READ_WRITE
                 : HiDiscoveryMode.READ_ONLY);
        return response;
    }

    private static int netMask2PrefixLength(String netmask) throws UnknownHostException {
        int ret = 0;
        if(netmask != null && !netmask.isEmpty()) {
            InetAddress inetAddr = InetAddress.getByName(netmask);
            byte[] bytes = inetAddr.getAddress();
            for(byte b : bytes) {
                for(int i = 1; i <= 128; i *= 2) {
                    // i takes the values 1 to 128, testing one bit each time; a negative byte is
                    // sign-extended, but only its low eight bits are tested.
                    if((i & b) != 0)
                        ret++;
                }
            }
        }
        return ret;
    }
}
