/*
 * Converts device-inventory operations into DTOs for callers and drives the discovery, reload,
 * reboot, firmware and CLI upload flows. Most methods hand off to the inventory service and map
 * the result with the device mapper. Discovery and reload turn discovery result agents into Device
 * objects and merge them into the inventory through addOrUpdateDevice, which also keeps the
 * agent-configuration repository in step. Reload reads the stored HiDiscovery agent configuration,
 * so it can only yield a device once such a configuration exists for that id. The upload, firmware
 * and reboot flows wait or poll reachability and then reload the device. That way the returned DTO
 * shows the device's state after the change.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.controllers.model.CliCommandsDto;
import com.brarilix.explorer.controllers.model.DeviceDto;
import com.brarilix.explorer.controllers.model.DeviceMapper;
import com.brarilix.explorer.controllers.model.NotificationDto;
import com.brarilix.explorer.controllers.model.PingResultAgentDto;
import com.brarilix.explorer.controllers.model.PingResultAgentMapper;
import com.brarilix.explorer.controllers.model.TrustDevicesDto;
import com.brarilix.explorer.model.AccessRights;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.DeviceClassification;
import com.brarilix.explorer.model.DeviceState;
import com.brarilix.explorer.model.HiDiscoveryMode;
import com.brarilix.explorer.model.LastAction;
import com.brarilix.explorer.model.UserAction;
import com.brarilix.explorer.services.DeviceInventoryMgmtService;
import com.brarilix.explorer.services.DeviceInventoryService;
import com.brarilix.explorer.services.DiscoveryService;
import com.brarilix.explorer.services.IllegalDeviceOperationException;
import com.brarilix.explorer.services.NetworkInterfaceService;
import com.brarilix.explorer.services.NotificationService;
import com.brarilix.explorer.util.FirmwareVersionUtils;
import com.brarilix.explorer.util.IpV6AddressStringUtils;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.discovery.hidiscovery.HiDiscoveryResultAgent;
import com.brarilix.southbound.discovery.prosoft.ProsoftResultAgent;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHiDiscovery;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationProsoft;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;
import com.brarilix.southbound.functionblocks.uploadcli.CliUploadInfo;
import com.brarilix.southbound.utils.InetAddressUtility;

import hmi.network.base.types.MacAddress;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Service
public class DeviceInventoryMgmtServiceImpl implements DeviceInventoryMgmtService {

    /**
     * Placeholder address string stored when a scan result lacks an IPv4 address or gateway.
     */
    public static final String NULL_IP = "0.0.0.0";
    private DeviceMapper deviceMapper;
    private PingResultAgentMapper pingResultAgentMapper;
    private DiscoveryService discoveryService;
    private DeviceInventoryService deviceInventoryService;

    private AgentConfigurationRepository agentConfigurationRepository;
    /**
     * Port keys tried in list order when choosing a Prosoft device's default port; the first key
     * present in the result's port map wins.
     */
    private final List<String> prosoftPortKeys = List.of("eth1","","temp");

    private NetworkInterfaceService networkInterfaceService;

    private NotificationService notificationService;

    /**
     * Dependencies are injected through these setters, so every field stays null until Spring has
     * called them.
     */
    @Autowired
    public void setDeviceMapper(final DeviceMapper deviceMapper) {
        this.deviceMapper = deviceMapper;
    }
    @Autowired
    public void setPingResultAgentMapper(final PingResultAgentMapper pa) {
        this.pingResultAgentMapper = pa;
    }
    @Autowired
    public void setDiscoveryService(DiscoveryService discoveryService) {
        this.discoveryService = discoveryService;
    }
    @Autowired
    public void setDeviceInventoryService(
            DeviceInventoryService deviceInventoryService) {
        this.deviceInventoryService = deviceInventoryService;
    }

    @Autowired
    public void setNotificationService(NotificationService notificationService) {

        this.notificationService = notificationService;
    }

    @Autowired
    public void setAgentConfigurationRepository(
            AgentConfigurationRepository agentConfigurationRepository) {

        this.agentConfigurationRepository = agentConfigurationRepository;
    }

    @Autowired
    public void setNetworkInterfaceService(
            NetworkInterfaceService networkInterfaceService) {

        this.networkInterfaceService = networkInterfaceService;
    }

    /**
     * Turns each data buffer of the multipart content into a ByteBuffer so the southbound upload
     * receives a plain byte stream; the content is read lazily, only when the performUpload
     * pipeline is subscribed.
     */
    @Override
    public Mono<DeviceDto> upload(UUID deviceId, FilePart file) {
        Flux<ByteBuffer> byteBufferFlux = file.content().map(content->{
            try (var byteBufferIterator = content.readableByteBuffers()) {
                // Takes the first readable ByteBuffer the data buffer exposes; the iterator is
                // closed by try-with-resources.
                return byteBufferIterator.next();
            } catch (RuntimeException e) {
                return ByteBuffer.allocate(0); // empty buffer when the data buffer cannot be read
            }
        });
        return performUpload(deviceId, new CliUploadInfo(file.filename(), byteBufferFlux));
    }

    /**
     * Encodes the command text as UTF-8 into a single buffer sent as a one-element stream; null
     * commands or unmappable characters raise inside the try and come back as an error Mono
     * instead of being thrown.
     */
    @Override
    public Mono<DeviceDto> upload(UUID deviceId, CliCommandsDto cliCommandsDto) {
        final ByteBuffer byteBuffer;
        try {
            byteBuffer = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(cliCommandsDto.getCommands()));
            return performUpload(deviceId, new CliUploadInfo(cliCommandsDto.getName(), Flux.just(byteBuffer)));
        } catch (Exception e) {
            return Mono.error(e);
        }
    }

    /**
     * After the upload finishes, whether it succeeds or fails, this waits two seconds and reloads
     * the device. On failure the reload result is discarded and the original upload error is
     * re-emitted, so the inventory is refreshed and the caller still sees why the upload failed.
     * If the reload completes empty, the success path completes empty too.
     */
    private Mono<DeviceDto> performUpload(UUID deviceId, CliUploadInfo cliUploadInfo) {
        return deviceInventoryService.uploadCLI(deviceId, cliUploadInfo)
                .onErrorResume(e -> Mono.delay(Duration.ofSeconds(2)).then(
                        reloadDevice(deviceId).then( Mono.error(e))))
                .then(Mono.delay(Duration.ofSeconds(2)).then(reloadDevice(deviceId)));
    }

    /**
     * The flow runs in order: upload; if reboot, poll reachability until the device answers; then
     * reload with one retry. Without reboot, the current inventory entry is returned unchanged.
     */
    @Override
    public Mono<DeviceDto> uploadFirmware(UUID deviceId, FilePart file, boolean reboot, boolean allowUnsignedFirmware) {
        return deviceInventoryService.uploadFirmware(deviceId, file, reboot, allowUnsignedFirmware)
                .then(Mono.defer(() -> reboot ?
                        deviceInventoryService.startCheckingReachability(deviceId) : Mono.empty()
                        .then()))
                        .onErrorResume(e -> {
                            // Matches this exact message, ignoring case. The handler sits after
                            // both the upload and the reachability check, so this error from
                            // either step is swallowed and the flow moves on to the reload. Any
                            // other error ends the flow.
                            if (e instanceof SouthboundException &&
                                    "key: DEVICE_NOT_FOUND, message: device unreachable, retry exhausted"
                                            .equalsIgnoreCase(e.getMessage())) {
                                return Mono.empty();
                            } else {
                                return Mono.error(e);
                            }
                        })
                .then(Mono.defer(() -> {
                    if (reboot) {
                        // retry(1) allows two reload attempts in total. After the second failure,
                        // the inventory is told the device state changed and the error is wrapped
                        // with the RELOAD_FAILED key.
                        return reloadDevice(deviceId).retry(1)
                                .doOnError((e) -> deviceInventoryService.notifyChangedDeviceState(
                                        deviceInventoryService.getDevice(deviceId)))
                                .onErrorMap(e -> new SouthboundException(e, ErrorKey.RELOAD_FAILED));
                    } else {
                        // Without a reboot, the device is not queried again; the stored inventory
                        // entry is mapped, and defer makes this happen at subscription time.
                        return Mono.just(getDevice(deviceId));
                    }
                }));
    }

    @Override
    public Collection<DeviceDto> getAllDevices() {
        final Collection<Device> devices = deviceInventoryService.getAllDevices();
        // Stream.toList gives an unmodifiable list, one DTO per inventory device in the
        // collection's iteration order.
        return devices.stream().map(deviceMapper::toDeviceDto).toList();
    }

    @Override
    public DeviceDto getDevice(UUID deviceId) {
        return deviceMapper.toDeviceDto(deviceInventoryService.getDevice(deviceId));
    }

    /**
     * Uses only the first HiDiscovery agent configuration stored for the device and skips Prosoft
     * configurations. Discovery re-queries the device at the stored address and timeout. The
     * answer is rebuilt into a Device and merged into the inventory. The Mono completes empty when
     * no HiDiscovery configuration exists or discovery returns nothing.
     */
    @Override
    public Mono<DeviceDto> reloadDevice(UUID deviceId) {
        return Flux.fromIterable(agentConfigurationRepository.findAllAgentConfigurationByDeviceId(deviceId))
                .filter(AgentConfigurationHiDiscovery.class::isInstance)
                .map(AgentConfigurationHiDiscovery.class::cast)
                .next()
                .flatMap(agentConfig-> discoveryService.reloadHiDevice(agentConfig.getHiDiscoveryUuid(),
                        agentConfig.getInetAddress(), agentConfig.getTimeout()))
                .map(agent->{
                    // The rebuilt device carries a fresh random id. If the inventory matches it to
                    // an existing entry, addOrUpdateDevice returns that entry, so the DTO keeps
                    // the known id.
                    Device device = getDeviceForScannedDevice(agent);
                    device = addOrUpdateDevice(device);
                    return device;
                }).map(deviceMapper::toDeviceDto);
    }

    @Override
    public Mono<PingResultAgentDto> pingDevice(UUID deviceId, Long timeout, Integer count) {

        // The address is resolved before the ping pipeline is built. An unknown device, a device
        // with no usable address, or any lookup exception becomes an error Mono rather than being
        // thrown to the caller.
        InetAddress ipAddress = null;
        try {
            Device device = deviceInventoryService.getDevice(deviceId);

            Optional<InetAddress> addressOpt = device.getUsableInetAddress();

            if (addressOpt.isEmpty()) {
                return Mono.error(new IllegalDeviceOperationException("device does not have an IP address assigned"));
            }
            ipAddress = addressOpt.get();
        } catch (Exception e) {
            return Mono.error(e);
        }

        // Timeout and count are passed to the ping unchanged.
        return discoveryService.pingHost(ipAddress, timeout, count)
                .map(result->pingResultAgentMapper.toDto(result));
    }

    @Override
    public Mono<DeviceDto> setInitialIp(UUID deviceId, DeviceDto.Ipv4Dto ipParms) {
        return deviceInventoryService.setInitialIp(deviceId, deviceMapper.toDeviceIpV4(ipParms)).map(deviceMapper::toDeviceDto);
    }

    @Override
    public Mono<DeviceDto> useIpv6LinkLocal(UUID deviceId) {
        return deviceInventoryService.useIpv6LinkLocal(deviceId).map(deviceMapper::toDeviceDto);
    }

    @Override
    public DeviceDto acceptCertificate(UUID deviceId) {
        // Synchronous, unlike its neighbours: the certificate is accepted and the updated device
        // is mapped before this returns.
        return deviceMapper.toDeviceDto(deviceInventoryService.acceptCertificate(deviceId));
    }

    @Override
    public Flux<DeviceDto> trustDevices(TrustDevicesDto trustDevicesDto) {
        return deviceInventoryService.trustDevices(trustDevicesDto).map(device -> deviceMapper.toDeviceDto(device));
    }

    @Override
    public Boolean getTrustDevices() {
        return deviceInventoryService.getTrustDevices();
    }

    /**
     * The returned Mono emits as soon as the reboot command succeeds. The reachability wait and
     * reload run in a separate background subscription, so the DTO shows the device with its
     * rebooting flag set, not its state after the restart.
     */
    @Override
    public Mono<DeviceDto> rebootDevice(UUID deviceId) {
        return deviceInventoryService.rebootDevice(deviceId)
                .then(Mono.defer(() -> {
                    // The flag is set on the inventory object before the background check starts,
                    // so reads made in the meantime see the device as rebooting.
                    deviceInventoryService.getDevice(deviceId).setRebooting(true);
                    // If reachability fails with anything other than the swallowed error below, a
                    // RELOAD_FAILED notification is sent and the reload is skipped, because then()
                    // passes the upstream error through without subscribing to the reload.
                    deviceInventoryService.startCheckingReachability(deviceId)
                            .onErrorResume(e -> {
                                // Same exact-message match as in uploadFirmware: an exhausted
                                // reachability retry is treated as finished, and the reload is
                                // still attempted.
                                if (e instanceof SouthboundException &&
                                        "key: DEVICE_NOT_FOUND, message: device unreachable, retry exhausted"
                                                .equalsIgnoreCase(e.getMessage())) {
                                    return Mono.empty();
                                } else {
                                    return Mono.error(e);
                                }
                            })
                            .doOnTerminate(()->{
                                // doOnTerminate runs on completion or error, so the flag is
                                // cleared even when reachability fails; a swallowed error counts
                                // as completion here.
                                deviceInventoryService.getDevice(deviceId).setRebooting(false);
                            }).doOnError((e) -> notifyReloadFailed(
                                    deviceInventoryService.getDevice(deviceId)))
                            .then(reloadDevice(deviceId).retry(1)
                                    .doOnError((e) -> notifyReloadFailed(
                                            deviceInventoryService.getDevice(deviceId)))
                                    .onErrorMap(e -> new SouthboundException(e, ErrorKey.RELOAD_FAILED)))
                                            .doOnNext((device) -> {
                                                // After a successful reload, a device that now needs
                                                // IPv6 link-local acceptance or an IP address
                                                // triggers a state-change notification so that user
                                                // input can be requested.
                                                if (DeviceState.REQUIRES_IPV6LL_ACCEPTANCE.equals(device.getState()) || DeviceState.REQUIRES_IP.equals(device.getState())) {
                                                    deviceInventoryService.notifyChangedDeviceState(deviceInventoryService.getDevice(deviceId));
                                                }
                                            })
                            .subscribeOn(Schedulers.parallel())
                            .subscribe();
                    return Mono.defer(() -> {
                        // Deferred, so the DTO is built when the caller subscribes, not when
                        // the pipeline is assembled.
                        return Mono.just(getDevice(deviceId));
                    });
                    }));
    }

    @Override
    public Mono<DeviceDto> doFpc(UUID deviceId, String newPassword) {
        return deviceInventoryService.doFpc(deviceId, newPassword).map(deviceMapper::toDeviceDto);
    }


    @Override
    public Mono<DeviceDto> setAccessPassword(UUID deviceId, String password) {
        return deviceInventoryService.setAccessPassword(deviceId, password).map(deviceMapper::toDeviceDto);
    }

    @Override
    public Mono<DeviceDto> updateDevice(DeviceDto device) {

        return deviceInventoryService.updateDevice(deviceMapper.toDevice(device))
                .map(res->deviceMapper.toDeviceDto(res));
    }

    @Override
    public Mono<DeviceDto> signal(UUID deviceId, Boolean newSignalValue) {

        return deviceInventoryService.signal(deviceId, newSignalValue)
                .map(deviceMapper::toDeviceDto);
    }

    @Override
    public Mono<DeviceDto> setHiDiscoveryMode(UUID deviceId, HiDiscoveryMode hiDiscoveryMode) {

        return deviceInventoryService.setHiDiscoveryMode(deviceId,hiDiscoveryMode)
                .map(deviceMapper::toDeviceDto);
    }

    @Override
    public Flux<DeviceDto> performDiscovery() {
        // A second scan started while one runs gets an error Flux with the message
        // SCAN_ALREADY_IN_PROGRESS, and the stored devices are left untouched.
        if (discoveryService.isDiscoveryInProgress()) {
            return Flux.error(new RuntimeException("SCAN_ALREADY_IN_PROGRESS"));
        }
        final Collection<Device> devices = deviceInventoryService.getAllDevices();
        // reset scan state of known devices before discovery
        devices.forEach(device -> {
            // Devices that this scan does not report keep the flag false and have no capabilities
            // afterwards.
            device.setFoundInLastScan(false);
            device.clearCapabilities();
        });

        return discoveryService.performDiscovery()
                        .map(resultAgent -> {
                            // Any result that is not a Prosoft result is cast to
                            // HiDiscoveryResultAgent; another agent type would end the Flux with a
                            // ClassCastException.
                            if (resultAgent instanceof ProsoftResultAgent prosoftResultAgent) {
                                return getDeviceForScannedDevice(prosoftResultAgent);
                            } else {
                                return getDeviceForScannedDevice((HiDiscoveryResultAgent) resultAgent);
                            }
                        })
                        .map(device-> {
                            device = addOrUpdateDevice(device);
                            return deviceMapper.toDeviceDto(device);
                        });
    }

    @Override
    public Mono<DeviceDto> getSaveConfigStatus(UUID deviceId) {
        return deviceInventoryService.getSaveConfigStatus(deviceId).map(deviceMapper::toDeviceDto);
    }

    @Override
    public Mono<DeviceDto> saveDeviceConfig(UUID deviceId) {
        return deviceInventoryService.saveDeviceConfig(deviceId)
                .map(deviceMapper::toDeviceDto);
    }

    /**
     * addDevice returns either the passed device, recognised by its unchanged id, or an existing
     * entry. For a new device, an agent configuration is saved. It is a HiDiscovery configuration
     * holding the serial number and no address for every classification other than PROSOFT,
     * including null. Otherwise it is a Prosoft configuration holding interface name, serial
     * number and MAC. For an existing device, only the stored address is refreshed.
     */
    private Device addOrUpdateDevice(Device device) {
        Device exDevice = deviceInventoryService.addDevice(device);
        if (device.getId().equals(exDevice.getId())) {
            AgentConfiguration agentConfiguration;
            if (!DeviceClassification.PROSOFT.equals(device.getClassification())) {
                agentConfiguration = new AgentConfigurationHiDiscovery(
                        exDevice.getId(), exDevice.getSerialNumber(),null);
            }else{
                agentConfiguration = new AgentConfigurationProsoft(
                        exDevice.getId(),
                        exDevice.getNetworkInterfaceName(), exDevice.getSerialNumber(), exDevice.getMacAddress());
            }
            agentConfigurationRepository.save(agentConfiguration);
        } else {
            // An existing device without a usable address leaves its stored agent configuration as
            // it was.
            exDevice.getUsableInetAddress().ifPresent(inetAddress->{
                agentConfigurationRepository.updateIp(deviceInventoryService.getDeviceForUpdate(exDevice).getId(),
                        inetAddress);
            });
        }
        return exDevice;
    }

    private Device getDeviceForScannedDevice(ProsoftResultAgent resultAgent) {
        // Each scan result gets a random UUID; matching it to a known device is left to the
        // inventory service.
        Device result = new Device();
        result.setId(UUID.randomUUID());
        return updateDeviceWithScannedDevice(result, resultAgent);
    }

    private Device getDeviceForScannedDevice(HiDiscoveryResultAgent resultAgent) {
        Device result = new Device();
        result.setId(UUID.randomUUID());
        return updateDeviceWithScannedDevice(result, resultAgent);
    }

    /**
     * Missing text fields become empty strings, and the firmware version is always empty because a
     * Prosoft result does not carry one.
     */
    private Device updateDeviceWithScannedDevice(Device device, ProsoftResultAgent resultAgent) {
        device.setNetworkInterfaceName(Optional.ofNullable(resultAgent.getNetworkInterface())
                .orElse(""));
        // The interface index is set from a separate subscription. If that lookup is asynchronous,
        // the setter may run after this method returns, so the index can still be unset when the
        // device is merged.
        networkInterfaceService.getNetworkInterfaceIndex(resultAgent.getNetworkInterface())
                .doOnNext(device::setNetworkInterfaceIndex).subscribe();
        device.setSerialNumber(Optional.ofNullable(resultAgent.getSerialNumber()).orElse(""));
        device.setProductFamily(Optional.ofNullable(resultAgent.getProductType()).orElse(""));
        device.setFirmwareVersion("");
        Map<String, ProsoftResultAgent.ProsoftResultAddress> ports = resultAgent.getPorts();
        // Default port choice: the first prosoftPortKeys entry present in the map, else the map's
        // first value in iteration order. For an empty map, defaultPort ends up null, which leaves
        // the MAC empty and no port set.
        ProsoftResultAgent.ProsoftResultAddress defaultPort =
                prosoftPortKeys.stream().map(ports::get).filter(Objects::nonNull)
                        .findFirst()
                        .orElse(ports.values().stream().findFirst()
                                .orElse(resultAgent.getPorts().get("n/a")));
        device.setMacAddress(Optional.ofNullable(defaultPort)
                .map(ProsoftResultAgent.ProsoftResultAddress::getMacAddress).orElse(""));

        device.setClassification(DeviceClassification.PROSOFT);
        // A full IPv4 entry needs an IPv4 address and a netmask on the default port. The prefix is
        // derived from the netmask, the gateway is always empty and the protocol is UNKNOWN.
        if (defaultPort != null && defaultPort.getIpAddress() != null &&
                defaultPort.getNetmask() != null && defaultPort.getIpAddress() instanceof Inet4Address) {
            int prefix= InetAddressUtility.getSuffixFromNetmask(defaultPort.getNetmask());
            final Device.Ipv4 ipv4 = new Device.Ipv4(defaultPort.getIpAddress().getHostAddress(),
                    prefix, "", Device.Ipv4.NetworkProtocol.UNKNOWN);
            device.setIpv4(ipv4);
        }else{
            // Fallback for a missing port, address or netmask: no address gives NULL_IP, and no
            // netmask gives prefix 0. An IPv6 address on the port still lands here as its
            // host-address string.
            String ipv4Addr = Optional.ofNullable(defaultPort)
                    .map(ProsoftResultAgent.ProsoftResultAddress::getIpAddress)
                    .map(InetAddress::getHostAddress).orElse(NULL_IP);
            Integer prefixLen = Optional.ofNullable(defaultPort)
                    .map(ProsoftResultAgent.ProsoftResultAddress::getNetmask)
                    .map(InetAddressUtility::getSuffixFromNetmask).orElse(0);
            device.setIpv4(new Device.Ipv4(ipv4Addr,prefixLen,"",
                    Device.Ipv4.NetworkProtocol.UNKNOWN));
        }
        if (defaultPort != null) {
            device.setPort(defaultPort.getPort());
        }
        // Prosoft devices get fixed defaults: no password change needed, not P5, HiDiscovery
        // disabled, no signaling and no pending or last action.
        final Device.Sys sys = new Device.Sys();
        sys.setName(Optional.ofNullable(resultAgent.getProductName()).orElse(""));
        device.setSystem(sys);
        device.setNeedsPasswordChange(false);
        device.setIsP5(false);
        device.setHiDiscoveryMode(HiDiscoveryMode.DISABLED);
        device.setSignaling(null);
        device.setNextAction(UserAction.NO_ACTION);
        device.setLastAction(LastAction.EMPTY);
        return device;
    }

    private Device updateDeviceWithScannedDevice(Device device, HiDiscoveryResultAgent resultAgent) {

        // Missing text fields default to "unknown"; the serial number is taken from the result's
        // UUID field, and a missing MAC becomes the MacAddress null address.
        device.setNetworkInterfaceName(Optional.ofNullable(resultAgent.getNetworkInterface())
                .orElse("unknown"));
        networkInterfaceService.getNetworkInterfaceIndex(resultAgent.getNetworkInterface())
                .doOnNext(device::setNetworkInterfaceIndex).subscribe();
        device.setSerialNumber(Optional.ofNullable(resultAgent.getUuid()).orElse("unknown"));
        device.setProductFamily(Optional.ofNullable(resultAgent.getProductDescription())
                .orElse("unknown"));
        device.setFirmwareVersion(FirmwareVersionUtils.getFirmwareVersionWithoutTime(resultAgent.getFirmwareVersion()));

        device.setMacAddress(Optional.ofNullable(resultAgent.getMacAddress())
                .orElse(MacAddress.NULL_ADDRESS.toString()));

        // Sets the classification from the firmware string; if no family matches, the
        // classification keeps whatever the device already had.
        updateDeviceClassification(device, resultAgent);

        InetAddress ipV4 = resultAgent.getIpv4Address();
        InetAddress ipV4Gateway = resultAgent.getIpv4Gateway();
        Integer prefix = resultAgent.getIpv4Prefix();
        // The reported protocol is upper-cased and looked up by enum constant name. A string with
        // no matching constant throws IllegalArgumentException out of this method, and a missing
        // one becomes NONE.
        Device.Ipv4.NetworkProtocol networkProtocol = Optional.ofNullable(
                resultAgent.getNetworkProtocol()).map(prot->
                Device.Ipv4.NetworkProtocol.valueOf(prot.toUpperCase()))
                .orElse(Device.Ipv4.NetworkProtocol.NONE);
        // The reported protocol is kept only when address, gateway and prefix are all present.
        // Otherwise each missing part gets its placeholder (NULL_IP or prefix 0) and the protocol
        // is forced to NONE.
        if (ipV4 != null && ipV4Gateway != null && prefix != null) {
            final Device.Ipv4 ipv4 = new Device.Ipv4(ipV4.getHostAddress(),
                    prefix, ipV4Gateway.getHostAddress(),
                    networkProtocol);
            device.setIpv4(ipv4);
        }else{
            String ipv4Addr = ipV4 == null?NULL_IP:ipV4.getHostAddress();
            Integer prefixLen = prefix == null?0:prefix;
            String gateway = ipV4Gateway == null?NULL_IP:ipV4Gateway.getHostAddress();
            device.setIpv4(new Device.Ipv4(ipv4Addr,prefixLen,gateway,
                    Device.Ipv4.NetworkProtocol.NONE));
        }
        List<Device.Ipv6> ipV6Addresses = new ArrayList<>();
        // The link-local address is stored compressed with a fixed prefix length of 64 and the
        // flag set to true; having one grants the PING capability as read-only.
        if (resultAgent.getIpv6LinkLocalAddress() != null) {
            ipV6Addresses.add(new Device.Ipv6(
                    IpV6AddressStringUtils.compressIpV6AddressFromFullForm(resultAgent.getIpv6LinkLocalAddress()),
                    64, true));
            device.setCapability(UserAction.PING, AccessRights.READONLY);
        }
        device.setIpv6(ipV6Addresses);

        final Device.Sys sysInfo = new Device.Sys();
        if (resultAgent.getSystemName() != null) {
            sysInfo.setName(resultAgent.getSystemName());
        }
        device.setSystem(sysInfo);
        // A null password-change flag counts as false.
        device.setNeedsPasswordChange(resultAgent.getNeedsPasswordChange()!=null &&
                resultAgent.getNeedsPasswordChange());
        HiDiscoveryMode mode = HiDiscoveryMode.READONLY;
        // Every mode other than the southbound READ_WRITE maps to READONLY.
        if (resultAgent.getHiDiscoveryMode()
                .equals(com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryMode.READ_WRITE)) {
            mode = HiDiscoveryMode.READWRITE;
        }
        device.setHiDiscoveryMode(mode);
        // The signaling value is kept only in READWRITE mode and is null otherwise.
        device.setSignaling(mode.equals(HiDiscoveryMode.READWRITE)?resultAgent.getSignaling():null);
        device.setNextAction(UserAction.NO_ACTION);
        device.setLastAction(LastAction.EMPTY);
        return device;
    }

    /**
     * Checks run in order and the first matching firmware family wins; package-private and static,
     * so it can be called without an instance.
     */
    static void updateDeviceClassification(Device device, HiDiscoveryResultAgent resultAgent) {

        if (FirmwareVersionUtils.isHiOS(resultAgent.getFirmwareVersion())) {
            device.setClassification(DeviceClassification.HIOS);
        } else if (FirmwareVersionUtils.isHiSecOS(resultAgent.getFirmwareVersion())) {
            device.setClassification(DeviceClassification.HISECOS);
        } else if (FirmwareVersionUtils.isHiEOS(resultAgent.getFirmwareVersion())) {
            device.setClassification(DeviceClassification.HIEOS);
        } else if (FirmwareVersionUtils.isClassic(resultAgent.getFirmwareVersion())) {
            device.setClassification(DeviceClassification.CLASSIC);
        }
    }

    @Override
    public void clearDeviceList() {
        deviceInventoryService.clear();
    }

    private void notifyReloadFailed(Device device) {
        // Sends an ERROR-severity RELOAD_FAILED notification whose payload is the device id as a
        // string.
        notificationService.notify(new NotificationDto(
                NotificationDto.NotificationType.RELOAD_FAILED,
                NotificationDto.Severity.ERROR, List.of(device.getId().toString())));
    }
}
