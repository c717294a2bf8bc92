/*
 * Keeps an in-memory inventory of discovered devices keyed by UUID and routes user operations to
 * the device state machine or the device communicator. These operations cover IP and password
 * setup, certificate trust, CLI and firmware upload, reboot, system-group edits, HiDiscovery mode,
 * signaling and saving the configuration. Most operations first resolve the device through
 * getDevice, then record an OK or FAILED LastAction on that shared Device object, and usually
 * publish a DEVICE_STATE_CHANGED notification through notifyChangedDeviceState. addDevice merges a
 * rediscovered device (matched by serial number or MAC) into its existing entry and restarts the
 * state machine, while a new device is prepended to the map. The map is never edited in place:
 * synchronized addDevice and clear swap in a new map, and every other method reads the volatile
 * field without a lock.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.controllers.model.NotificationDto;
import com.brarilix.explorer.controllers.model.TrustDevicesDto;
import com.brarilix.explorer.model.CertificateInfo.CertificateInfoType;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.DeviceState;
import com.brarilix.explorer.model.HiDiscoveryMode;
import com.brarilix.explorer.model.IpV6LinkLocalUtils;
import com.brarilix.explorer.model.LastAction;
import com.brarilix.explorer.model.NetworkInterface;
import com.brarilix.explorer.model.UserAction;
import com.brarilix.explorer.services.CertificateService;
import com.brarilix.explorer.services.DeviceCommunicator;
import com.brarilix.explorer.services.DeviceInventoryService;
import com.brarilix.explorer.services.DeviceValidationService;
import com.brarilix.explorer.services.IllegalDeviceOperationException;
import com.brarilix.explorer.services.IllegalDeviceStateException;
import com.brarilix.explorer.services.NetworkInterfaceService;
import com.brarilix.explorer.services.NextActionBuildInfo;
import com.brarilix.explorer.services.NextActionProvider;
import com.brarilix.explorer.services.NotificationService;
import com.brarilix.explorer.services.SignalingService;
import com.brarilix.explorer.services.devicestate.DeviceStateMachine;
import com.brarilix.explorer.util.IpV6AddressStringUtils;
import com.brarilix.planner.controllers.model.ConstraintViolation;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.uploadcli.CliUploadInfo;
import com.brarilix.southbound.utils.InetAddressUtility;

import jakarta.validation.ConstraintViolationException;
import jakarta.validation.constraints.NotNull;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import static com.brarilix.explorer.model.DeviceState.COMMUNICATION_POSSIBLE;
import static com.brarilix.explorer.model.DeviceState.DISCOVERED;
import static com.brarilix.explorer.model.DeviceState.HAS_PASSWORD;
import static com.brarilix.explorer.model.DeviceState.NEED_TRUST;
import static com.brarilix.explorer.model.DeviceState.READYP5;
import static com.brarilix.explorer.model.DeviceState.TEST_PRIVATE;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * Spring singleton service, so deviceMap and every Device in it are shared by all callers and
 * reactive pipelines at once.
 */
@Slf4j
@Service
public class DeviceInventoryServiceImpl implements DeviceInventoryService {

    /**
     * Declared volatile so lock-free readers always see the map most recently swapped in by
     * addDevice or clear. Insertion order is newest first, and this class never removes a single
     * entry.
     */
    private volatile Map<UUID, Device> deviceMap = new LinkedHashMap<>();

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private SignalingService signalingService;

    @Autowired
    private DeviceStateMachine stateMachine;

    @Autowired
    private DeviceCommunicator deviceCommunicator;

    @Autowired
    private DeviceValidationService validationService;

    @Autowired
    private NextActionProvider nextActionProvider;

    @Autowired
    private NetworkInterfaceService networkInterfaceService;

    @Autowired
    private CertificateService certificateService;

    /**
     * Upper bound on the delay between retries in startCheckingReachability, taken from the
     * max_backoff_time property.
     */
    @Value("${max_backoff_time}")
    private Duration maxBackoffTime;


    @Override
    public synchronized Device addDevice(@NotNull Device device) {
        if (isDevicePresent(device)) {
            Device existingDevice = getDeviceForUpdate(device);
            updateDeviceAtRescan(device, existingDevice);
            existingDevice.setState(DeviceState.DISCOVERED);
            stateMachine.start(existingDevice);
            return existingDevice;
        }

        // A new device is put at the front by building a new map with it followed by the old
        // entries, then replacing the map. For example {A, B} plus C gives {C, A, B}, so
        // getAllDevices and the serial/MAC lookups see the newest device first.
        Map<UUID, Device> bufferDeviceMap = new LinkedHashMap<>();
        bufferDeviceMap.put(device.getId(), device);
        bufferDeviceMap.putAll(deviceMap);
        // The new map is complete before it is assigned, so readers get either the old map or the
        // full new one; views already handed out by getAllDevices keep showing the old map.
        deviceMap = bufferDeviceMap;

        stateMachine.start(device);
        return device;
    }

    @Override
    public Mono<Device> setInitialIp(UUID deviceId, Device.Ipv4 addressConfiguration) {
        Device device = getDevice(deviceId);

        // Both failures here are recorded as a FAILED CONFIGURE_IP action and notified before the
        // error is returned.
        if (addressConfiguration.getAddress().equals("0.0.0.0") || addressConfiguration.getPrefix() == 0) {
            device.setLastAction(new LastAction(UserAction.CONFIGURE_IP, LastAction.Result.FAILED, System.currentTimeMillis()));
            notifyChangedDeviceState(device);
            return Mono.error(new IllegalArgumentException("Ipv4 params cannot be set to default values!"));
        }

        if (!addressConfiguration.getGateway().equals("0.0.0.0")) {
            try {
                InetAddressUtility.NetworkInfo networkInfo = InetAddressUtility.getNetworkInfo(InetAddress.getByName(addressConfiguration.getAddress()), InetAddress.getByName(addressConfiguration.getSubnetMask()));
                boolean inRange = InetAddressUtility.isInRange(InetAddress.getByName(addressConfiguration.getGateway()), networkInfo.getHostMin(), networkInfo.getHostMax());
                if (!inRange) {
                    device.setLastAction(new LastAction(UserAction.CONFIGURE_IP, LastAction.Result.FAILED, System.currentTimeMillis()));
                    notifyChangedDeviceState(device);
                    return Mono.error(new Ipv4ConfigException("Gateway not in range of ip address and netmask"));
                }
            } catch (UnknownHostException e) {
                // This path returns the error without recording a LastAction or sending a
                // notification.
                return Mono.error(new IllegalArgumentException("Host unknown for ip address: "
                        + addressConfiguration.getAddress() + ", prefix length: "
                        + addressConfiguration.getPrefix() + ", gateway: "
                        + addressConfiguration.getGateway()));
            }
        }

        // The ping runs only when the new address falls inside a local interface subnet; otherwise
        // the address goes straight to the state machine.
        if (isReachabilityCheckRequired(device, addressConfiguration)) {
            return isReachableIpToBeConfigured(addressConfiguration.getAddress())
                    .flatMap(ipReachable -> {
                        // Boolean.TRUE.equals treats a null result as not reachable. A reply means
                        // another host already holds the address, so setIp is never called and
                        // DUPLICATE_IPV4_ADDRESS is raised.
                        if (Boolean.TRUE.equals(ipReachable)) {
                            return Mono.error(new IllegalDeviceOperationException("cannot configure an IP address already in use: " + addressConfiguration.getAddress(), ErrorKey.DUPLICATE_IPV4_ADDRESS));
                        } else {
                            return stateMachine.setIp(device, addressConfiguration);
                        }
                    });
        } else {
            return stateMachine.setIp(device, addressConfiguration);
        }
    }

    /**
     * Return true if the configured IPv4 address belongs to the same network as one of the local network interfaces
     * @param device device which is the subject of the IP setting operation
     */
    boolean isReachabilityCheckRequired(Device device, Device.Ipv4 addressConfiguration) {
        // Assumes the device already has an IPv4 object. Re-applying the address the device
        // already has never triggers a ping.
        if (device.getIpv4().getAddress().equals(addressConfiguration.getAddress())) { // skipping network reachability check as this IP is already assigned to the device
            return false;
        } else {
            List<NetworkInterface> managedDevices = networkInterfaceService.getNetworkInterfaces();
            return managedDevices.stream().anyMatch(networkInterface -> {
                try {
                    InetAddress address = networkInterface.getIpAddress();
                    InetAddress netmask = InetAddressUtility.getNetmaskFromSuffix(networkInterface.getPrefixLength());
                    InetAddressUtility.NetworkInfo networkInfo = InetAddressUtility.getNetworkInfo(address, netmask);
                    return networkInfo.isInSubnet(InetAddress.getByName(addressConfiguration.getAddress()));
                } catch (UnknownHostException | NullPointerException e) {
                    return false;
                }
            });
        }
    }

    /**
     * check if an IPv4 address is reachable
     * @param ipAddressString IPv4 string in xxx.xxx.xxx.xxx format
     */
    Mono<Boolean> isReachableIpToBeConfigured(String ipAddressString) {
        // Parsing is done here so a malformed string becomes an error signal on the returned Mono
        // rather than an exception thrown to the caller.
        try {
            return deviceCommunicator.isIpReachable(InetAddress.getByName(ipAddressString));
        } catch (UnknownHostException e) {
            return Mono.error(new IllegalArgumentException(" invalid IP address provided", e));
        }
    }

    @Override
    public Mono<Device> useIpv6LinkLocal(UUID deviceId) {
        Device device = getDevice(deviceId);
        return stateMachine.useIpV6LL(device);
    }

    @Override
    public Mono<Device> doFpc(UUID deviceId, String newPassword) {
        try {
            Device device = getDevice(deviceId);
            return stateMachine.doFpc(device, newPassword);
        } catch (ConstraintViolationException e) {
            return Mono.error(e);
        }
    }

    @Override
    public Mono<Device> setAccessPassword(UUID deviceId, String password) {
        Device device = getDevice(deviceId);
        return stateMachine.setPassword(device, password);
    }

    @Override
    public Device acceptCertificate(UUID deviceId) {
        Device device = getDevice(deviceId);
        stateMachine.acceptCertificate(device);
        return device;
    }

    @Override
    public Flux<Device> trustDevices(TrustDevicesDto trustDevicesDto) {
        Flux<Device> acceptSelfSignedCertsFlux = Flux.empty();
        Flux<Device> acceptUnencryptedFlux = Flux.empty();

        Boolean acceptSecured = trustDevicesDto.getAcceptSelfSignedCertificates();
        if (!Objects.isNull(acceptSecured)) {
            certificateService.acceptAllCertificates(acceptSecured);
            if (TRUE.equals(acceptSecured)) acceptSelfSignedCertsFlux = acceptSelfSignedCertificates();
        }

        Boolean acceptUnencrypted = trustDevicesDto.getAcceptUnencryptedConnections();
        if (!Objects.isNull(acceptUnencrypted)) {
            certificateService.acceptUnencryptedConnections(acceptUnencrypted);
            if (TRUE.equals(acceptUnencrypted)) acceptUnencryptedFlux = acceptUnencryptedConnections();
        }

        return Flux.concat(acceptSelfSignedCertsFlux, acceptUnencryptedFlux);
    }

    @Override
    public Boolean getTrustDevices() {
        return certificateService.isAcceptSelfSignedCertificates();
    }

    @Override
    public Mono<Void> uploadCLI(UUID deviceId, CliUploadInfo cliUploadInfo) {
        Device device = getDevice(deviceId);
        return deviceCommunicator.uploadCLI(deviceId, cliUploadInfo)
                .doOnSuccess((n) -> device.setLastAction(new LastAction(UserAction.UPLOAD_CLI, LastAction.Result.OK, System.currentTimeMillis())))
                .onErrorResume((e) -> {
                    device.setLastAction(new LastAction(UserAction.UPLOAD_CLI, LastAction.Result.FAILED, System.currentTimeMillis()));
                    return Mono.error(e);
                });
    }

    @Override
    public Mono<Void> uploadFirmware(UUID deviceId, FilePart file, boolean reboot, boolean allowUnsignedFirmware) {
        Device device = getDevice(deviceId);
        return deviceCommunicator.uploadFirmware(deviceId, file, allowUnsignedFirmware)
                .onErrorResume((e) -> {
                    device.setLastAction(new LastAction(UserAction.UPLOAD_FIRMWARE, LastAction.Result.FAILED, System.currentTimeMillis()));
                    return getSaveConfigStatus(deviceId)
                            .onErrorComplete()
                            .then(Mono.fromRunnable(() -> notifyChangedDeviceState(device)))
                            .then(Mono.error(e));
                })
                .doOnSuccess((n) -> device.setLastAction(new LastAction(UserAction.UPLOAD_FIRMWARE, LastAction.Result.OK, System.currentTimeMillis())))
                .then(deviceCommunicator.loadSystemGroup(deviceId).onErrorComplete())
                .then(Mono.defer(() -> {
                    if (reboot) {
                        return deviceCommunicator.rebootDevice(deviceId)
                                .onErrorResume((e) -> getSaveConfigStatus(deviceId)
                                        .onErrorComplete()
                                        .then(Mono.fromRunnable(() -> notifyChangedDeviceState(device)))
                                        .then(Mono.error(e))
                                );
                    } else {
                        return getSaveConfigStatus(deviceId)
                                .onErrorComplete()
                                .then(Mono.fromRunnable(() -> notifyChangedDeviceState(device)));
                    }
                }));
    }

    @Override
    public Mono<Void> rebootDevice(UUID deviceId) {
        Device device = getDevice(deviceId);

        // update the system group from the device before rebooting
        return deviceCommunicator.loadSystemGroup(deviceId).onErrorComplete()
                .then(
                        deviceCommunicator.rebootDevice(deviceId)
                                .onErrorMap((e) -> new SouthboundException(e, ErrorKey.REBOOT_FAILED))
                                .doOnSuccess((n) -> device.setLastAction(new LastAction(UserAction.REBOOT, LastAction.Result.OK, System.currentTimeMillis())))
                                .doOnError((e) -> {
                                    device.setLastAction(new LastAction(UserAction.REBOOT, LastAction.Result.FAILED, System.currentTimeMillis()));
                                    notifyChangedDeviceState(device);
                                })
                );
    }

    @Override
    public Flux<Device> acceptSelfSignedCertificates() {
        log.info("Accepting certificates for devices with an encrypted connection");
        return Flux.fromStream(deviceMap.entrySet().stream()
                .filter(entry -> NEED_TRUST.equals(entry.getValue().getState()))
                .filter(entry -> !Objects.isNull(entry.getValue().getCertificate()))
                .filter(entry -> {
                    CertificateInfoType certificateType = entry.getValue().getCertificate().getType();
                    return CertificateInfoType.VALID.equals(certificateType)
                                    || CertificateInfoType.NOT_YET_VALID.equals(certificateType)
                                    || CertificateInfoType.EXPIRED.equals(certificateType);
                })
                .map(entry -> acceptCertificate(entry.getKey())));
    }

    @Override
    public Flux<Device> acceptUnencryptedConnections() {
        log.info("Accepting unencrypted connections");
        return Flux.fromStream(deviceMap.entrySet().stream()
                .filter(entry -> NEED_TRUST.equals(entry.getValue().getState()))
                .filter(entry -> !Objects.isNull(entry.getValue().getCertificate()))
                .filter(entry -> CertificateInfoType.HTTP.equals(entry.getValue().getCertificate().getType()))
                .map(entry -> acceptCertificate(entry.getKey())));
    }

    @Override
    public Mono<Device> updateDevice(@NotNull Device device) {

        Device persistedDevice = getDevice(device.getId());

        if (READYP5.equals(persistedDevice.getState())) {
            return updateReadyP5Device(persistedDevice, device);
        } else if (DISCOVERED.equals(persistedDevice.getState())
                || COMMUNICATION_POSSIBLE.equals(persistedDevice.getState())
                || TEST_PRIVATE.equals(persistedDevice.getState())
                || HAS_PASSWORD.equals(persistedDevice.getState())
                || (persistedDevice.getHiDiscoveryMode() != HiDiscoveryMode.READWRITE)
                || (device.getSystem() == null) || (device.getSystem().getName() == null)
                || (!validationService.isNameValid(device))) {
            persistedDevice.setLastAction(new LastAction(UserAction.EDIT_DEVICE_DETAILS, LastAction.Result.FAILED, System.currentTimeMillis()));
            notifyChangedDeviceState(persistedDevice);
            // The state test is repeated to pick the exception type. Example: a HAS_PASSWORD
            // device gets IllegalDeviceStateException, while an allowed state with READONLY mode
            // gets IllegalArgumentException.
            if (DISCOVERED.equals(persistedDevice.getState())
                    || COMMUNICATION_POSSIBLE.equals(persistedDevice.getState())
                    || TEST_PRIVATE.equals(persistedDevice.getState())
                    || HAS_PASSWORD.equals(persistedDevice.getState())
            ) {
                return Mono.error(new IllegalDeviceStateException(persistedDevice.getState()));
            } else {
                return Mono.error(new IllegalArgumentException("Invalid system name information or HiDiscovery mode is not read-write"));
            }
        }

        // Only the name is copied into the stored system object after the device accepts it;
        // location and contact in the request are ignored here.
        return deviceCommunicator.setSystemName(persistedDevice.getId(), device.getSystem())
                .doOnSuccess(v -> {
                    persistedDevice.getSystem().setName(device.getSystem().getName());
                    persistedDevice.setLastAction(
                            new LastAction(UserAction.EDIT_DEVICE_DETAILS,
                                    LastAction.Result.OK,
                                    System.currentTimeMillis()));
                    persistedDevice.setNextAction(nextActionProvider.getNextAction(
                            persistedDevice.getState(),
                            new NextActionBuildInfo(persistedDevice.getHiDiscoveryMode(), null)));
                    notifyChangedDeviceState(persistedDevice);
                }).then(Mono.fromCallable(() -> getDevice(device.getId())));
    }

    /**
     * A request with name, location and contact all null is treated as adding one IPv6 address.
     * Otherwise all three must be present and the whole system group is written. Running inside
     * defer turns any exception, such as a null system object in the request, into an error
     * signal.
     */
    Mono<Device> updateReadyP5Device(Device oldDevice, Device newDevice) {
        return Mono.defer(() -> {
            if (newDevice.getSystem().getName() == null
                    && newDevice.getSystem().getLocation() == null
                    && newDevice.getSystem().getContact() == null) {

                if (newDevice.getIpv6() != null) {
                    List<Device.Ipv6> ipv6List = newDevice.getIpv6();

                    // Exactly one entry is accepted; an empty list or two addresses are rejected
                    // with FAILED and a notification.
                    if (ipv6List.size() != 1) {
                        oldDevice.setLastAction(new LastAction(UserAction.EDIT_DEVICE_DETAILS, LastAction.Result.FAILED, System.currentTimeMillis()));
                        notifyChangedDeviceState(oldDevice);
                        return Mono.error(new IllegalArgumentException("Single IPv6 address configuration must be added"));
                    }
                    // IPv6 configuration is only sent when the device already has a link-local
                    // address.
                    if (IpV6LinkLocalUtils.getLinkLocal(oldDevice.getIpv6()).isPresent()) {
                        Device.Ipv6 ipV6Configuration = ipv6List.getFirst();
                        // The compressed form replaces the address in the request object, so the
                        // same string is sent to the device and stored locally.
                        ipV6Configuration.setAddress(IpV6AddressStringUtils.compressIpV6AddressFromFullForm(ipV6Configuration.getAddress()));
                        return deviceCommunicator
                                .setIpv6(oldDevice.getId(), ipV6Configuration)
                                .map(item -> {
                                    // The new address is appended in place to the list the device
                                    // already holds. This path records no LastAction and sends no
                                    // notification on success.
                                    List<Device.Ipv6> oldIps = oldDevice.getIpv6();
                                    oldIps.add(ipV6Configuration);
                                    oldDevice.setHasUnsavedChanges(true);
                                    return oldDevice;
                                });
                    } else {
                        oldDevice.setLastAction(new LastAction(UserAction.EDIT_DEVICE_DETAILS, LastAction.Result.FAILED, System.currentTimeMillis()));
                        notifyChangedDeviceState(oldDevice);
                        return Mono.error(new IllegalDeviceOperationException("Configuring Ipv6 address not supported"));
                    }
                } else {
                    oldDevice.setLastAction(new LastAction(UserAction.EDIT_DEVICE_DETAILS, LastAction.Result.FAILED, System.currentTimeMillis()));
                    notifyChangedDeviceState(oldDevice);
                    return Mono.error(new RuntimeException("Invalid configuration data"));
                }
            } else {
                // Example: name and location given but contact null is rejected; the next action
                // is recomputed for READYP5 so the client still gets guidance.
                if (newDevice.getSystem().getName() == null
                        || newDevice.getSystem().getLocation() == null
                        || newDevice.getSystem().getContact() == null) {
                    oldDevice.setLastAction(new LastAction(UserAction.EDIT_DEVICE_DETAILS, LastAction.Result.FAILED, System.currentTimeMillis()));
                    oldDevice.setNextAction(nextActionProvider.getNextAction(READYP5,
                            new NextActionBuildInfo(oldDevice.getHiDiscoveryMode(), null)));
                    notifyChangedDeviceState(oldDevice);
                    return Mono.error(new IllegalArgumentException("Missing any of the system name, system contact or system location information"));
                } else {
                    return deviceCommunicator.setSystemGroup(oldDevice.getId(), newDevice.getSystem())
                            .doOnSuccess(v -> {
                                oldDevice.setSystem(newDevice.getSystem());
                                oldDevice.setHasUnsavedChanges(true);
                            })
                            .thenReturn(oldDevice)
                            .onErrorResume(throwable -> {
                                oldDevice.setLastAction(new LastAction(UserAction.EDIT_DEVICE_DETAILS, LastAction.Result.FAILED, System.currentTimeMillis()));
                                oldDevice.setNextAction(nextActionProvider.getNextAction(READYP5,
                                        new NextActionBuildInfo(oldDevice.getHiDiscoveryMode(), null)));
                                // On TIMEOUT or UNAUTHORIZED the error is re-raised after a
                                // notification without querying the device again. Other errors
                                // first refresh the unsaved-changes flag from the device, and a
                                // failure of that refresh is dropped in favour of the original
                                // error.
                                if (throwable instanceof SouthboundException se
                                        && (ErrorKey.TIMEOUT.equals(se.getKey()) || ErrorKey.UNAUTHORIZED.equals(se.getKey()))
                                ) {
                                    notifyChangedDeviceState(oldDevice);
                                    return Mono.error(throwable);
                                } else {
                                    return getSaveConfigStatus(oldDevice.getId())
                                            .doOnSuccess(updatedDevice -> {
                                                oldDevice.setHasUnsavedChanges(updatedDevice.getHasUnsavedChanges());
                                                notifyChangedDeviceState(oldDevice);
                                            })
                                            .onErrorComplete()
                                            .then(Mono.error(throwable));
                                }
                            })
                            .doOnSuccess((device) -> {
                                device.setLastAction(new LastAction(UserAction.EDIT_DEVICE_DETAILS, LastAction.Result.OK, System.currentTimeMillis()));
                                device.setNextAction(nextActionProvider.getNextAction(READYP5,
                                        new NextActionBuildInfo(device.getHiDiscoveryMode(), null)));
                                notifyChangedDeviceState(device);
                            });
                }
            }
        });
    }

    @Override
    public Device getDevice(UUID deviceId) {
        return Optional.ofNullable(deviceMap.get(deviceId))
                .orElseThrow(() -> new ConstraintViolation(deviceId, "device.id.missing", "device not present"));
    }

    @Override
    public Collection<Device> getAllDevices() {
        // Returns a view of the current map. Later adds and clear() replace the map, so they do
        // not show through it.
        return deviceMap.values();
    }

    @Override
    public synchronized void clear() {
        deviceMap = new LinkedHashMap<>();
    }

    @Override
    public void updateDeviceAtRescan(Device device, Device existingDevice) {
        if (existingDevice == null) {
            log.debug("Null device");
            return;
        } else if (!existingDevice.getSerialNumber().equals(device.getSerialNumber())) {
            log.debug("Old serial number " + existingDevice.getSerialNumber() + " vs. new serial number: " + device.getSerialNumber());
            return;
        } else if (!existingDevice.getMacAddress().equals(device.getMacAddress())) {
            log.debug("Old Mac address " + existingDevice.getMacAddress() + " vs. new mac address: " + device.getMacAddress());
            return;
        }
        existingDevice.setNetworkInterfaceName(device.getNetworkInterfaceName());
        existingDevice.setProductFamily(device.getProductFamily());
        existingDevice.setFirmwareVersion(device.getFirmwareVersion());
        existingDevice.setWebInterface(device.getWebInterface());
        existingDevice.setMacAddress(device.getMacAddress());
        existingDevice.setIpv4(device.getIpv4());
        existingDevice.setIpv6(device.getIpv6());
        existingDevice.setSystem(device.getSystem());
        existingDevice.setNeedsPasswordChange(device.getNeedsPasswordChange());
        existingDevice.setSignaling(device.getSignaling());
        existingDevice.setHiDiscoveryMode(device.getHiDiscoveryMode());
        existingDevice.setUseIpType(device.getUseIpType());
        // Marks the entry as seen in the scan that produced the incoming device.
        existingDevice.setFoundInLastScan(true);
        existingDevice.setNextAction(device.getNextAction());
    }

    @Override
    public Device getDeviceForUpdate(Device device) {
        Optional<Device> result = getAllDevices().stream()
                .filter(item -> item.getSerialNumber().equals(device.getSerialNumber()) ||
                        item.getMacAddress().equals(device.getMacAddress()))
                .findFirst();
        return result.orElse(null);
    }

    @Override
    public Mono<Device> signal(UUID deviceId, Boolean newSignalValue) {

        Device device = getDevice(deviceId);
        java.net.NetworkInterface networkInterface;
        try {
            networkInterface = java.net.NetworkInterface.getByName(device.getNetworkInterfaceName());
        } catch (SocketException e) {
            return Mono.error(e);
        }

        if (networkInterface == null) {
            device.setSignaling(null);
            notificationService.notify(new NotificationDto(NotificationDto.NotificationType.NETWORK_INTERFACE_REMOVED,
                    NotificationDto.Severity.INFO, List.of(device.getNetworkInterfaceName())));
            return Mono.just(device);
        }


        // A null or false value stops signaling. Start or stop failures are logged and swallowed,
        // so the device is returned with its previous signaling value.
        if (TRUE.equals(newSignalValue)) {
            return signalingService.startSignaling(device)
                    .doOnSuccess(v -> device.setSignaling(true))
                    .doOnError(e -> log.warn("Could not start signaling", e))
                    .onErrorComplete()
                    .thenReturn(device);
        } else {
            return signalingService.stopSignaling(device)
                    .doOnSuccess(v -> device.setSignaling(false))
                    .doOnError(e -> log.warn("Could not stop signaling", e))
                    .onErrorComplete()
                    .thenReturn(device);
        }
    }

    @Override
    public Mono<Device> setHiDiscoveryMode(UUID deviceId, HiDiscoveryMode hiDiscoveryMode) {
        Device device = getDevice(deviceId);
        if (DeviceState.READYP5 == device.getState()) {
            Mono<Void> res = Mono.empty();
            // Lowering from READWRITE to READONLY or DISABLED stops any active signaling first. A
            // failure there is recorded and notified but does not stop the mode change.
            if (HiDiscoveryMode.READWRITE == device.getHiDiscoveryMode() &&
                    (HiDiscoveryMode.READONLY == hiDiscoveryMode || HiDiscoveryMode.DISABLED == hiDiscoveryMode) &&
                    TRUE.equals(device.getSignaling()))
                res = signalingService.stopSignaling(device)
                        .doOnSuccess(v -> device.setSignaling(false))
                        .doOnError(e -> {
                            log.debug("Error while disabling signaling", e);
                            device.setLastAction(new LastAction(UserAction.CHANGE_HIDISCOVERY_MODE, LastAction.Result.FAILED, System.currentTimeMillis()));
                            notifyChangedDeviceState(device);
                        })
                        .onErrorComplete();
            // The mode request runs only after res completes. Its errors are handled as in
            // updateReadyP5Device: TIMEOUT and UNAUTHORIZED skip the status refresh.
            return res
                    .then(deviceCommunicator.setHiDiscoveryMode(device.getId(), hiDiscoveryMode)
                            .onErrorResume(throwable -> {
                                log.debug("Error while changing hidiscovery mode", throwable);
                                device.setLastAction(new LastAction(UserAction.CHANGE_HIDISCOVERY_MODE, LastAction.Result.FAILED, System.currentTimeMillis()));

                                if (throwable instanceof SouthboundException se
                                        && (ErrorKey.TIMEOUT.equals(se.getKey()) || ErrorKey.UNAUTHORIZED.equals(se.getKey()))
                                ) {
                                    notifyChangedDeviceState(device);
                                    return Mono.error(throwable);
                                } else {
                                    return getSaveConfigStatus(device.getId())
                                            .doOnSuccess(updatedDevice -> {
                                                device.setHasUnsavedChanges(updatedDevice.getHasUnsavedChanges());
                                                notifyChangedDeviceState(device);
                                            })
                                            .onErrorComplete()
                                            .then(Mono.error(throwable));
                                }
                            })
                            .doOnSuccess(v -> {
                                // Only after the device accepts it is the local mode updated and
                                // the capabilities and next action recomputed, so the local mode
                                // does not change when the request fails.
                                device.setHiDiscoveryMode(hiDiscoveryMode);
                                device.setHasUnsavedChanges(true);
                                stateMachine.setHiDiscoveryCapabilities(device);
                                device.setNextAction(nextActionProvider.getNextAction(READYP5, new NextActionBuildInfo(device.getHiDiscoveryMode(), null)));
                                device.setLastAction(new LastAction(UserAction.CHANGE_HIDISCOVERY_MODE, LastAction.Result.OK, System.currentTimeMillis()));
                                notifyChangedDeviceState(device);
                            })
                            .thenReturn(device)
                    );
        } else {
            device.setLastAction(new LastAction(UserAction.CHANGE_HIDISCOVERY_MODE, LastAction.Result.FAILED, System.currentTimeMillis()));
            return Mono.just(device);
        }
    }

    @Override
    public Mono<Device> getSaveConfigStatus(UUID deviceId) {
        Device device = getDevice(deviceId);
        return deviceCommunicator.loadConfigStatus(deviceId)
                .map(saveConfigStatus -> {
                    device.setHasUnsavedChanges(saveConfigStatus);
                    return device;
                });
    }

    @Override
    public Mono<Device> saveDeviceConfig(UUID deviceId) {
        // defer moves the lookup to subscription time, so an unknown id becomes an error signal.
        // The current unsaved-changes flag is passed to the communicator. Success resets it to
        // FALSE; success and failure are both recorded and notified.
        return Mono.defer(() -> {
            Device device = getDevice(deviceId);
            return deviceCommunicator.saveDeviceConfig(deviceId, device.getHasUnsavedChanges())
                    .thenReturn(device)
                    .doOnSuccess(savedDevice -> {
                        savedDevice.setHasUnsavedChanges(FALSE);
                        device.setLastAction(new LastAction(UserAction.SAVE_DEVICE_CONFIG, LastAction.Result.OK, System.currentTimeMillis()));
                        notifyChangedDeviceState(device);
                    })
                    .doOnError(error -> {
                        log.debug("Error while saving device configuration.", error);
                        device.setLastAction(new LastAction(UserAction.SAVE_DEVICE_CONFIG, LastAction.Result.FAILED, System.currentTimeMillis()));
                        notifyChangedDeviceState(device);
                    });
        });
    }

    /**
     * Uses the same serial-or-MAC match as getDeviceForUpdate, so when this returns true that
     * method finds an entry.
     */
    boolean isDevicePresent(Device device) {
        return getAllDevices().stream().anyMatch(d ->
                d.getSerialNumber().equals(device.getSerialNumber()) ||
                        d.getMacAddress().equals(device.getMacAddress()));
    }

    @Override
    public Mono<Void> startCheckingReachability(UUID deviceId) {
        return Mono.delay(Duration.ofMinutes(1))
                .then(Mono.defer(() -> deviceCommunicator.isIpReachable(getDevice(deviceId).getUsableInetAddress().get()))
                        .flatMap(b -> b
                                ? Mono.empty()
                                : Mono.error(new SouthboundException("device unreachable", ErrorKey.DEVICE_NOT_FOUND))
                        )
                        .retryWhen(Retry.backoff(5, Duration.ofSeconds(5))
                                .maxBackoff(maxBackoffTime)
                                .onRetryExhaustedThrow((retryBackoffSpec, retrySignal) ->
                                        new SouthboundException("device unreachable, retry exhausted", ErrorKey.DEVICE_NOT_FOUND))
                        )
                )
                .then();
    }


    @Override
    public void notifyChangedDeviceState(Device device) {
        notificationService.notify(
                new NotificationDto(NotificationDto.NotificationType.DEVICE_STATE_CHANGED,
                        NotificationDto.Severity.INFO, List.of(device.getId().toString())));
    }
}
