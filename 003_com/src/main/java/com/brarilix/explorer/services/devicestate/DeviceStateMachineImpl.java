/*
 * Drives each discovered device from first contact to a ready state through a statefulj finite
 * state machine whose states and transitions are all wired in the constructor. A public entry
 * point (start, setIp, useIpV6LL, acceptCertificate, doFpc, setPassword, authFailure) checks the
 * device state and raises an event, and the matching transition either picks the next state itself
 * or runs an action. Actions start asynchronous device calls (endpoint probing, IP change,
 * password checks, loading system data) whose callbacks raise the next event, so one user step can
 * chain several transitions. Along the way the code updates the device's capabilities, next
 * action, certificate, web interface and agent configuration, and it sends a state-changed
 * notification at the points where the user needs to see the new state. Callers that pass a
 * MonoSink get their result only when the asynchronous work behind the event ends.
 */
package com.brarilix.explorer.services.devicestate;

import com.brarilix.explorer.controllers.model.NotificationDto;
import com.brarilix.explorer.model.AccessRights;
import com.brarilix.explorer.model.CertificateInfo;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.DeviceClassification;
import com.brarilix.explorer.model.DeviceState;
import com.brarilix.explorer.model.HiDiscoveryMode;
import com.brarilix.explorer.model.IpV6LinkLocalUtils;
import com.brarilix.explorer.model.LastAction;
import com.brarilix.explorer.model.SecureBootStatus;
import com.brarilix.explorer.model.UserAction;
import com.brarilix.explorer.services.CertificateService;
import com.brarilix.explorer.services.DeviceAccessService;
import com.brarilix.explorer.services.DeviceCommunicator;
import com.brarilix.explorer.services.IllegalDeviceStateException;
import com.brarilix.explorer.services.IpV6LinkLocalCache;
import com.brarilix.explorer.services.NextActionBuildInfo;
import com.brarilix.explorer.services.NextActionProvider;
import com.brarilix.explorer.services.NotificationService;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;

import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.statefulj.fsm.FSM;
import org.statefulj.fsm.TooBusyException;
import org.statefulj.fsm.model.State;
import org.statefulj.fsm.model.StateActionPair;
import org.statefulj.fsm.model.impl.StateActionPairImpl;
import org.statefulj.fsm.model.impl.StateImpl;

import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;
import reactor.util.retry.Retry;

@Service
@Slf4j
public class DeviceStateMachineImpl implements DeviceStateMachine {

    /**
     * Shared log text for every TooBusyException caught around fsm.onEvent; after logging, the
     * callers differ: most only log, setIp completes its sink with the unchanged device, and
     * sendPasswordGivenEvent fails its sink.
     */
    public final static String TOO_BUSY_MESSAGE = "state machine is in illegal state - maybe an event was triggered twice";

    /**
     * Comes from the timeout property, 40000 when the property is unset, and is passed unchanged
     * into each AgentConfigurationHttp that transitionProcessCertificate saves.
     */
    @Value("${timeout:40000}")
    private long timeout;
    /**
     * One StateImpl per DeviceState, keyed by the enum. The map is static, so it is shared by
     * every instance and the constructor adds its transitions to the same state objects;
     * transition functions look their target states up here.
     */
    private final static Map<DeviceState, State<Device>> states = new EnumMap<>(DeviceState.class);
    /**
     * The single machine used for every device; the device's own state is read and written through
     * the persister, so one FSM serves many devices.
     */
    private final FSM<Device> fsm;

    @Autowired
    private DeviceCommunicator deviceCommunicator;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private CertificateService certificateService;
    @Autowired
    private DeviceAccessService deviceAccessService;
    @Autowired
    private IpV6LinkLocalCache ipV6LinkLocalCache;
    @Autowired
    private AgentConfigurationRepository agentConfigurationRepository;
    @Autowired
    private NextActionProvider nextActionProvider;

    /**
     * Builds one state per enum value before any transition is added, because each addTransition
     * call below looks both its source and its target up in the map.
     */
    public DeviceStateMachineImpl() {
        for (DeviceState deviceState : DeviceState.values()) {
            states.put(deviceState, new StateImpl<Device>(deviceState.name()));
        }

        // The persister gets the state map and DISCOVERED as its start state. The last two
        // arguments are the retry count and retry interval after which onEvent gives up with
        // TooBusyException, which is why every onEvent call in this class catches it.
        fsm = new FSM<Device>("Heinz", new DeviceStatePersister(states, states.get(DeviceState.DISCOVERED)), 1, 0);

        // START has no fixed target: transitionCheckIp decides between REQUIRES_IP,
        // IP_NOT_CONFIGURABLE, REQUIRES_IPV6LL_ACCEPTANCE and COMMUNICATION_POSSIBLE from the
        // device's addresses.
        states.get(DeviceState.DISCOVERED).addTransition(DeviceEvent.START.name(),
                (dev, ev, arg) -> transitionCheckIp(dev, ev, arg));

        // The IP change is split into two events: IP_ADDRESS_GIVEN keeps the state and starts
        // actionSetIp, and only when the device confirms does that action raise IP_ADDRESS_SET,
        // which moves on to COMMUNICATION_POSSIBLE and probes the endpoint again. The same pair is
        // registered for every state that accepts an IP change below.
        states.get(DeviceState.REQUIRES_IP).addTransition(DeviceEvent.IP_ADDRESS_GIVEN.name(),
                states.get(DeviceState.REQUIRES_IP),
                (dev, ev, arg) -> actionSetIp(dev, ev, arg));
        states.get(DeviceState.REQUIRES_IP).addTransition(DeviceEvent.IP_ADDRESS_SET.name(),
                states.get(DeviceState.COMMUNICATION_POSSIBLE),
                (dev, ev, arg) -> actionTriggerCertificate(dev, ev, arg));

        // Raised by useIpV6LL once the user accepts the link-local address; the certificate probe
        // then uses that address.
        states.get(DeviceState.REQUIRES_IPV6LL_ACCEPTANCE).addTransition(DeviceEvent.USE_IPV6LL.name(),
                states.get(DeviceState.COMMUNICATION_POSSIBLE),
                (dev, ev, arg) -> actionTriggerCertificate(dev, ev, arg));
        states.get(DeviceState.REQUIRES_IPV6LL_ACCEPTANCE).addTransition(DeviceEvent.IP_ADDRESS_GIVEN.name(),
                states.get(DeviceState.REQUIRES_IPV6LL_ACCEPTANCE),
                (dev, ev, arg) -> actionSetIp(dev, ev, arg));
        states.get(DeviceState.REQUIRES_IPV6LL_ACCEPTANCE).addTransition(DeviceEvent.IP_ADDRESS_SET.name(),
                states.get(DeviceState.COMMUNICATION_POSSIBLE),
                (dev, ev, arg) -> actionTriggerCertificate(dev, ev, arg));

        // The outcome of the endpoint probe arrives as (result, error) and
        // transitionProcessCertificate chooses the next state from it.
        states.get(DeviceState.COMMUNICATION_POSSIBLE).addTransition(DeviceEvent.CERTIFICATE_LOADED.name(),
                (dev, ev, arg) -> transitionProcessCertificate(dev, ev, arg));

        // Trust given by the user; transitionGiveTrust stores the accepted certificate and
        // continues with the password handling.
        states.get(DeviceState.NEED_TRUST).addTransition(DeviceEvent.TRUST_GIVEN.name(),
                (dev, ev, arg) -> transitionGiveTrust(dev, ev, arg));

        states.get(DeviceState.NEED_TRUST).addTransition(DeviceEvent.IP_ADDRESS_GIVEN.name(),
                states.get(DeviceState.NEED_TRUST),
                (dev, ev, arg) -> actionSetIp(dev, ev, arg));
        states.get(DeviceState.NEED_TRUST).addTransition(DeviceEvent.IP_ADDRESS_SET.name(),
                states.get(DeviceState.COMMUNICATION_POSSIBLE),
                (dev, ev, arg) -> actionTriggerCertificate(dev, ev, arg));

        states.get(DeviceState.COMMUNICATION_NOT_POSSIBLE).addTransition(DeviceEvent.IP_ADDRESS_GIVEN.name(),
                states.get(DeviceState.COMMUNICATION_NOT_POSSIBLE),
                (dev, ev, arg) -> actionSetIp(dev, ev, arg));
        states.get(DeviceState.COMMUNICATION_NOT_POSSIBLE).addTransition(DeviceEvent.IP_ADDRESS_SET.name(),
                states.get(DeviceState.COMMUNICATION_POSSIBLE),
                (dev, ev, arg) -> actionTriggerCertificate(dev, ev, arg));

        // The new password and the caller's sink travel as event arguments; the state stays
        // NEED_FPC until actionDoFPC reports PASSWORD_KNOWN.
        states.get(DeviceState.NEED_FPC).addTransition(DeviceEvent.PASSWORD_GIVEN.name(),
                states.get(DeviceState.NEED_FPC),
                (dev, ev, arg) -> actionDoFPC(dev, ev, arg));
        // After a successful forced password change, transitionFpcDone branches on whether the
        // device is flagged P5.
        states.get(DeviceState.NEED_FPC).addTransition(DeviceEvent.PASSWORD_KNOWN.name(),
                (dev, ev, arg) -> transitionFpcDone(dev, ev, arg));
        states.get(DeviceState.NEED_FPC).addTransition(DeviceEvent.IP_ADDRESS_GIVEN.name(),
                states.get(DeviceState.NEED_FPC),
                (dev, ev, arg) -> actionSetIp(dev, ev, arg));
        states.get(DeviceState.NEED_FPC).addTransition(DeviceEvent.IP_ADDRESS_SET.name(),
                states.get(DeviceState.COMMUNICATION_POSSIBLE),
                (dev, ev, arg) -> actionTriggerCertificate(dev, ev, arg));

        // TEST_PRIVATE is entered while the default password is being tried; success loads system
        // data, and failure asks the user for a password and sends a notification.
        states.get(DeviceState.TEST_PRIVATE).addTransition(DeviceEvent.PASSWORD_KNOWN.name(),
                states.get(DeviceState.HAS_PASSWORD),
                (dev, ev, arg) -> actionTriggerSystemGroupAndIpV6AddressList(dev, ev, arg));
        states.get(DeviceState.TEST_PRIVATE).addTransition(DeviceEvent.AUTH_FAILURE.name(),
                states.get(DeviceState.NEED_ACCESS_PASSWORD),
                (dev, ev, arg) -> notifyAuthFailure(dev, ev, arg));

        // A password typed by the user is checked with the device while the state stays the same;
        // the check raises PASSWORD_KNOWN or AUTH_FAILURE.
        states.get(DeviceState.NEED_ACCESS_PASSWORD).addTransition(DeviceEvent.PASSWORD_GIVEN.name(),
                states.get(DeviceState.NEED_ACCESS_PASSWORD),
                (dev, ev, arg) -> actionTriggerPasswordCheck(dev, ev, arg));
        // A wrong user password keeps the device in NEED_ACCESS_PASSWORD with no action, since
        // actionTriggerPasswordCheck already records the failure and completes the caller's sink.
        states.get(DeviceState.NEED_ACCESS_PASSWORD).addTransition(DeviceEvent.AUTH_FAILURE.name(),
                states.get(DeviceState.NEED_ACCESS_PASSWORD),
                null);
        // Reached when the user's password is accepted; the HAS_PASSWORD action then loads system
        // group, secure boot and config status.
        states.get(DeviceState.NEED_ACCESS_PASSWORD).addTransition(DeviceEvent.PASSWORD_KNOWN.name(),
                states.get(DeviceState.HAS_PASSWORD),
                (dev, ev, arg) -> actionTriggerSystemGroupAndIpV6AddressList(dev, ev, arg));
        states.get(DeviceState.NEED_ACCESS_PASSWORD).addTransition(DeviceEvent.IP_ADDRESS_GIVEN.name(),
                states.get(DeviceState.NEED_ACCESS_PASSWORD),
                (dev, ev, arg) -> actionSetIp(dev, ev, arg));
        states.get(DeviceState.NEED_ACCESS_PASSWORD).addTransition(DeviceEvent.IP_ADDRESS_SET.name(),
                states.get(DeviceState.COMMUNICATION_POSSIBLE),
                (dev, ev, arg) -> actionTriggerCertificate(dev, ev, arg));

        // Losing authorization after a password was known falls back to TEST_PRIVATE, notifies the
        // auth failure and tries the default password again.
        states.get(DeviceState.HAS_PASSWORD).addTransition(DeviceEvent.AUTH_FAILURE.name(),
                states.get(DeviceState.TEST_PRIVATE),
                (dev, ev, arg) -> actionTriggerPasswordCheckAndNotifyAuthFailure(dev, ev, arg));
        // Raised by step4ipV6AddressList once the data loading chain ends; the device becomes
        // READYP5 and a notification is sent.
        states.get(DeviceState.HAS_PASSWORD).addTransition(DeviceEvent.SYSTEM_GROUP_AND_IPV6_LOADED.name(),
                states.get(DeviceState.READYP5),
                (dev, ev, arg) -> notifyChangedDeviceState(dev, ev, arg));

        // Raised from outside through authFailure, which has already removed the stored password
        // and the ready capabilities.
        states.get(DeviceState.READYP5).addTransition(DeviceEvent.AUTH_FAILURE.name(),
                states.get(DeviceState.TEST_PRIVATE),
                (dev, ev, arg) -> actionTriggerPasswordCheckAndNotifyAuthFailure(dev, ev, arg));
        states.get(DeviceState.READYP5).addTransition(DeviceEvent.IP_ADDRESS_GIVEN.name(),
                states.get(DeviceState.READYP5),
                (dev, ev, arg) -> actionSetIp(dev, ev, arg));
        states.get(DeviceState.READYP5).addTransition(DeviceEvent.IP_ADDRESS_SET.name(),
                states.get(DeviceState.COMMUNICATION_POSSIBLE),
                (dev, ev, arg) -> actionTriggerCertificate(dev, ev, arg));

        // READYP4 has only the IP change transitions, so an IP change is the only event that moves
        // a READYP4 device on.
        states.get(DeviceState.READYP4).addTransition(DeviceEvent.IP_ADDRESS_GIVEN.name(),
                states.get(DeviceState.READYP4),
                (dev, ev, arg) -> actionSetIp(dev, ev, arg));
        states.get(DeviceState.READYP4).addTransition(DeviceEvent.IP_ADDRESS_SET.name(),
                states.get(DeviceState.COMMUNICATION_POSSIBLE),
                (dev, ev, arg) -> actionTriggerCertificate(dev, ev, arg));
    }

    /**
     * Starts only a device that has no state yet or is still DISCOVERED; any later state is left
     * untouched, so repeated calls do not restart the flow.
     */
    @Override
    public void start(Device device) {
        if (device.getState() == null || device.getState() == DeviceState.DISCOVERED) {
            try {
                // Capabilities are reset before the event, because transitionCheckIp may at once
                // raise USE_IPV6_LL to READWRITE and that must not be overwritten afterwards.
                initCapabilities(device);
                fsm.onEvent(device, DeviceEvent.START.name());
            } catch (TooBusyException e) {
                log.warn(TOO_BUSY_MESSAGE, e);
            }
        }
    }

    /**
     * Sets every listed user action to NOT_SUPPORTED so later transitions only need to enable what
     * the reached state allows; the HiDiscovery capabilities are set last.
     */
    private void initCapabilities(Device device) {
        device.setCapability(UserAction.TRUST_TRANSPORT, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.CONFIGURE_INITIAL_PASSWORD, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.CONFIGURE_DEVICE_ACCESS, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.CHANGE_HIDISCOVERY_MODE, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.EDIT_DEVICE_DETAILS, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.SAVE_DEVICE_CONFIG, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.USE_IPV6_LL, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.PING, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.UPLOAD_CLI, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.UPLOAD_FIRMWARE, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.ALLOW_UNSIGNED_FIRMWARE, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.REBOOT, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.SECURE_BOOT, AccessRights.NOT_SUPPORTED);
        setHiDiscoveryCapabilities(device);
    }

    @Override
    public Mono<Device> setIp(Device device, Device.Ipv4 ipAddress) {
        // Each of these states has no IP_ADDRESS_GIVEN transition registered in the constructor,
        // so the device is returned unchanged instead of raising an event nothing would handle.
        if (device.getState() == DeviceState.DISCOVERED // this should not happen
                || device.getState() == DeviceState.COMMUNICATION_POSSIBLE
                || device.getState() == DeviceState.TEST_PRIVATE
                || device.getState() == DeviceState.HAS_PASSWORD
                || device.getState() == DeviceState.IP_NOT_CONFIGURABLE) {
            return Mono.just(device);
        }
        // The sink goes into the event arguments, and actionSetIp completes it when the device
        // answers; the returned Mono therefore finishes only after the device has accepted or
        // rejected the new address.
        return Mono.create(sink -> {
            try {
                fsm.onEvent(device, DeviceEvent.IP_ADDRESS_GIVEN.name(), ipAddress, sink);
            } catch (TooBusyException e) {
                log.warn(TOO_BUSY_MESSAGE, e);
                // When the event cannot be delivered the caller still gets the device back,
                // unchanged, rather than an error.
                sink.success(device);
            }
        });
    }

    @Override
    public Mono<Device> useIpV6LL(Device device) {
        // Only acts in REQUIRES_IPV6LL_ACCEPTANCE; in any other state the device is returned as
        // is.
        if (device.getState() == DeviceState.REQUIRES_IPV6LL_ACCEPTANCE) {
            Optional<Device.Ipv6> linkLocal = IpV6LinkLocalUtils.getLinkLocal(device.getIpv6());
            // Recording the link-local address as accepted means a later transitionCheckIp on this
            // device goes straight to COMMUNICATION_POSSIBLE instead of asking again.
            linkLocal.ifPresent(ipv6 -> ipV6LinkLocalCache.accept(ipv6.getAddress()));
            device.setCapability(UserAction.USE_IPV6_LL, AccessRights.READONLY);

            try {
                fsm.onEvent(device, DeviceEvent.USE_IPV6LL.name());
            } catch (TooBusyException e) {
                log.warn(TOO_BUSY_MESSAGE, e);
            }

        }

        // Returned right away; the certificate probe started by the USE_IPV6LL transition runs in
        // the background, so the returned device may not show its final state yet.
        return Mono.just(device);
    }

    @Override
    public void acceptCertificate(Device device) {
        // Trust can be given only while the device waits for it in NEED_TRUST; in other states the
        // call does nothing.
        if (device.getState() == DeviceState.NEED_TRUST) {
            try {
                fsm.onEvent(device, DeviceEvent.TRUST_GIVEN.name());
            } catch (TooBusyException e) {
                log.warn(TOO_BUSY_MESSAGE, e);
            }
        }
    }

    @Override
    public Mono<Device> doFpc(Device device, String newPassword) {
        // A forced password change is only valid in NEED_FPC; other states get an
        // IllegalDeviceStateException through the Mono rather than a thrown exception.
        if (device.getState() == DeviceState.NEED_FPC) {
            return Mono.create(sink -> sendPasswordGivenEvent(device, newPassword, sink));
        }
        return Mono.error(new IllegalDeviceStateException(device.getState(), "perform force password change", device.getId()));
    }

    @Override
    public Mono<Device> setPassword(Device device, String password) {
        // Unlike doFpc, a password given in any other state is ignored and the device is returned
        // as is.
        if (device.getState() == DeviceState.NEED_ACCESS_PASSWORD) {
            return Mono.create(sink -> sendPasswordGivenEvent(device, password, sink));
        }
        return Mono.just(device);
    }

    /**
     * Shared by doFpc and setPassword: the PASSWORD_GIVEN transition of NEED_FPC or
     * NEED_ACCESS_PASSWORD picks up the password and the sink from the arguments.
     */
    private void sendPasswordGivenEvent(Device device, String password, MonoSink<Device> sink) {
        try {
            fsm.onEvent(device, DeviceEvent.PASSWORD_GIVEN.name(), password, sink);
        } catch (TooBusyException e) {
            log.warn(TOO_BUSY_MESSAGE, e);
            // The sink must be completed here, since no action will run and the caller's Mono
            // would otherwise never end.
            sink.error(new RuntimeException("Fsm event not sent; state machine illegal state"));
        }
    }

    @Override
    public void authFailure(Device device) {
        // Only a READYP5 device reacts. The ready capabilities and the stored password are removed
        // first, so the AUTH_FAILURE transition to TEST_PRIVATE starts again from the default
        // password rather than the failed one.
        if (DeviceState.READYP5.equals(device.getState())) {
            removeReadyCapabilities(device);
            deviceAccessService.removeDevicePassword(device);

            try {
                fsm.onEvent(device, DeviceEvent.AUTH_FAILURE.name());
            } catch (TooBusyException e) {
                log.warn(TOO_BUSY_MESSAGE, e);
            }
        }
    }

    /**
     * Picks the first state after START from the addresses. For example, a device with no valid
     * IPv4, no valid link-local IPv6 and HiDiscovery mode READWRITE lands in REQUIRES_IP; with any
     * other mode it lands in IP_NOT_CONFIGURABLE, since its IP cannot be set.
     */
    private StateActionPair<Device> transitionCheckIp(Device device, String event, Object... args) {
        // A valid IPv4 skips all IPv6 checks and goes straight to the certificate probe at the
        // end.
        if (device.getIpv4() == null || !device.getIpv4().isValid()) {
            final var linkLocalIp = IpV6LinkLocalUtils.getLinkLocal(device.getIpv6());
            if (linkLocalIp.isEmpty() || !linkLocalIp.get().isValid()) {
                if (HiDiscoveryMode.READWRITE.equals(device.getHiDiscoveryMode())) {
                    device.setNextAction(nextActionProvider.getNextAction(DeviceState.REQUIRES_IP));
                    return new StateActionPairImpl<>(states.get(DeviceState.REQUIRES_IP), null);
                } else {
                    device.setNextAction(nextActionProvider.getNextAction(DeviceState.IP_NOT_CONFIGURABLE));
                    return new StateActionPairImpl<>(states.get(DeviceState.IP_NOT_CONFIGURABLE), null);
                }
            }
            // A valid link-local address is used only after the user has accepted it once; until
            // then the user is offered USE_IPV6_LL with READWRITE.
            if (!ipV6LinkLocalCache.isAccepted(linkLocalIp.get().getAddress())) {
                device.setNextAction(nextActionProvider.getNextAction(DeviceState.REQUIRES_IPV6LL_ACCEPTANCE));
                device.setCapability(UserAction.USE_IPV6_LL, AccessRights.READWRITE);
                return new StateActionPairImpl<>(states.get(DeviceState.REQUIRES_IPV6LL_ACCEPTANCE), null);
            }
        }

        // Reached with a valid IPv4 or an accepted link-local address; the action starts the
        // endpoint probe whose result comes back as CERTIFICATE_LOADED.
        return new StateActionPairImpl<Device>(states.get(DeviceState.COMMUNICATION_POSSIBLE),
                (dev, ev, arg) -> actionTriggerCertificate(dev, ev, arg));
    }

    /**
     * Action of the IP_ADDRESS_GIVEN self-transitions. It sends the address to the device and, on
     * success, raises IP_ADDRESS_SET, so the state change happens only after the device has
     * confirmed; on failure the state stays unchanged.
     */
    private void actionSetIp(Device device, String event, Object... args) {
        // Only setIp passes the expected pair of address and sink; any other argument count leaves
        // the action without a sink to report to, so it returns.
        if (args.length != 2)
            return;

        Device.Ipv4 ipAddress = (Device.Ipv4) args[0];
        // The address is stored with network protocol NONE before it is sent and before it becomes
        // the device's IPv4.
        ipAddress.setNetworkProtocol(Device.Ipv4.NetworkProtocol.NONE);
        @SuppressWarnings({"unchecked"})
        MonoSink<Device> sink = (MonoSink<Device>) args[1];

        deviceCommunicator.setIp(device.getId(), ipAddress)
                .onErrorResume(t -> {
                    // A failed change is recorded as the last action first, so the notification
                    // sent below already shows the failure.
                    device.setLastAction(new LastAction(UserAction.CONFIGURE_IP, LastAction.Result.FAILED,
                            System.currentTimeMillis()));

                    // For a READYP5 device the caller's error is sent first, then the
                    // unsaved-changes flag is reloaded; the notification is sent whether that
                    // reload succeeds or fails, and the original error is passed on afterwards.
                    if (DeviceState.READYP5.equals(device.getState())) {
                        // P5: refresh the unsaved-changes flag before passing the error on

                        sink.error(t);

                        return deviceCommunicator.loadConfigStatus(device.getId())
                                .doOnSuccess(saveConfigStatus -> {
                                    device.setHasUnsavedChanges(saveConfigStatus);
                                    notifyChangedDeviceState(device, DeviceEvent.IP_ADDRESS_GIVEN.name());
                                })
                                .doOnError(e -> notifyChangedDeviceState(device, DeviceEvent.IP_ADDRESS_GIVEN.name()))
                                .onErrorComplete()
                                .then(Mono.error(t));
                    } else {
                        // Other states have no config status to refresh, so the error and the
                        // notification go out at once.
                        sink.error(t);

                        notifyChangedDeviceState(device, DeviceEvent.IP_ADDRESS_GIVEN.name());

                        return Mono.error(t);
                    }
                })
                .doOnSuccess(x->{
                    // the link local IP is no longer used once the IPv4 address has been set
                    Optional<Device.Ipv6> linkLocal = IpV6LinkLocalUtils.getLinkLocal(device.getIpv6());
                    // When the device had a link-local address, its entry in the acceptance cache
                    // is dropped and USE_IPV6_LL is disabled, because later communication goes
                    // over the new IPv4.
                    linkLocal.ifPresent(ipv6 -> {
                        ipV6LinkLocalCache.remove(ipv6.getAddress());
                        device.setCapability(UserAction.USE_IPV6_LL, AccessRights.NOT_SUPPORTED);
                    });

                    // setting IP a should set the states to default -> so remove the ready states
                    removeReadyCapabilities(device);
                    // The new address becomes the one in use and the old web interface is cleared;
                    // setWebIf builds a new one after the next successful probe.
                    device.setIpv4(ipAddress);
                    device.setUseIpType(Device.IpType.IP_V4);
                    device.setWebInterface(null);
                    // Read before the event, because IP_ADDRESS_SET moves the device to
                    // COMMUNICATION_POSSIBLE and the READYP5 check would fail afterwards.
                    boolean wasReadyP5 = DeviceState.READYP5.equals(device.getState());

                    try {
                        fsm.onEvent(device, DeviceEvent.IP_ADDRESS_SET.name());
                    } catch (TooBusyException e) {
                        log.warn(TOO_BUSY_MESSAGE, e);
                    }
                    // A READYP5 device keeps the IP change only in its running configuration, so
                    // it is flagged as having unsaved changes.
                    if (wasReadyP5) {
                        device.setHasUnsavedChanges(true);
                    }

                    device.setLastAction(new LastAction(UserAction.CONFIGURE_IP, LastAction.Result.OK,
                            System.currentTimeMillis()));

                    // The sink succeeds only after the state change, so the caller sees the device
                    // after the move to COMMUNICATION_POSSIBLE.
                    sink.success(device);
                })
                .onErrorComplete()
                .subscribe();
    }

    /**
     * Probes the JSON_RPC endpoint and tries MOPS only when the first answers 404; any other code,
     * including 401, is kept as the result.
     */
    private Mono<DeviceCommunicator.CertificateResult> testEndpoint(String protocol, InetAddress inetAddress, int port) {
        // Deferred so that each resubscription by retryWhen calls checkEndpoint anew instead of
        // reusing the Mono built on the first attempt.
        return Mono.defer(() -> {
            return deviceCommunicator.checkEndpoint(protocol, inetAddress, port, AgentConfigurationHttp.Type.JSON_RPC)
                    .flatMap(certificateResult -> {
                        if (certificateResult.getResponseCode() == 404) {
                            return deviceCommunicator.checkEndpoint(protocol, inetAddress, port, AgentConfigurationHttp.Type.MOPS);
                        }
                        return Mono.just(certificateResult);
                    });
        });
    }

    private Mono<DeviceCommunicator.CertificateResult> testEndpointWithTimeoutRetry(String protocol, InetAddress inetAddress, int port, int maxRetries) {
        // Retry.max counts retries, not attempts: maxRetries 1 gives up to two probes and 10 gives
        // up to eleven. Only errors matching actionTriggerRetryPredicate are retried; anything
        // else fails at once.
        return testEndpoint(protocol, inetAddress, port)
                .retryWhen(Retry.max(maxRetries)
                        .filter(actionTriggerRetryPredicate::test)
                        .onRetryExhaustedThrow((retrySpec, retrySignal) -> {
                            // When retries run out, the last error is rethrown rather than a
                            // retry-exhausted wrapper, so onErrorResume and
                            // transitionProcessCertificate see the original SouthboundException
                            // key.
                            log.debug("Retries for getting a certificate exhausted", retrySignal.failure());
                            return retrySignal.failure();
                        })
                );
    }


    /**
     * Retries only TIMEOUT errors whose message names a ConnectException, a timed out socket or a
     * TimeoutException; a TIMEOUT with any other or no message fails at once.
     */
    Predicate<Throwable> actionTriggerRetryPredicate =
            t -> t instanceof SouthboundException se && (ErrorKey.TIMEOUT.equals(se.getKey()) &&
                    se.getMessage() != null && (se.getMessage().contains("ConnectException") || se.getMessage().contains("timed out") || se.getMessage().contains("TimeoutException")));

    /**
     * Because && binds tighter than ||, this matches any REFUSED error, or a SECURITY error whose
     * message contains "SSL message"; either one triggers the plain HTTP fallback.
     */
    Predicate<Throwable> actionTriggerErrorResumePredicate =
            t -> t instanceof SouthboundException se && (ErrorKey.REFUSED.equals(se.getKey()) || ErrorKey.SECURITY.equals(se.getKey()) && se.getMessage() != null && se.getMessage().contains("SSL message"));

    /**
     * Action run whenever the device enters COMMUNICATION_POSSIBLE. It probes the device over
     * HTTPS, falls back to HTTP where the predicate allows, and reports the outcome as a
     * CERTIFICATE_LOADED event with (result, null) or (null, error).
     */
    private void actionTriggerCertificate(Device device, String event, Object... args) {
        Optional<InetAddress> inetAddressO = device.getUsableInetAddress();

        if (inetAddressO.isPresent()) {
            final var inetAddress = inetAddressO.get();

            // Certificate is needed for detection of security state and for further communication (technology + security)
            int maxRetries = 1;
            // Link-local IPv6 addresses get 10 retries instead of 1, so such a device gets up to
            // eleven HTTPS attempts before the error is reported.
            if (inetAddress instanceof Inet6Address ip6 && ip6.isLinkLocalAddress()) {
                // link-local addresses get more retries
                maxRetries = 10;
            }

            // Port 0 means the default port: 443 for the HTTPS probe and 80 for the HTTP fallback;
            // any other device port is used for both, e.g. 8080 for HTTPS and HTTP alike.
            testEndpointWithTimeoutRetry("https", inetAddress,
                    device.getPort() == 0 ? 443 : device.getPort(), maxRetries)
                    .onErrorResume(e -> actionTriggerErrorResumePredicate.test(e),
                            e -> testEndpoint("http", inetAddress, device.getPort() == 0 ? 80 : device.getPort()))
                    .doOnError(e -> {
                        // An error that the fallback does not handle, or that the fallback itself
                        // raises, is turned into the CERTIFICATE_LOADED event with the error as
                        // second argument.
                        try {
                            fsm.onEvent(device, DeviceEvent.CERTIFICATE_LOADED.name(), null, e);
                        } catch (TooBusyException ex) {
                            log.warn(TOO_BUSY_MESSAGE, e);
                        }
                    })
                    .onErrorComplete()
                    .doOnNext(certificateResult -> {
                        // The error was completed away above, so this runs only for a real result;
                        // a probe that completes empty raises no event at all.
                        try {
                            fsm.onEvent(device, DeviceEvent.CERTIFICATE_LOADED.name(), certificateResult, null);
                        } catch (TooBusyException e) {
                            log.warn(TOO_BUSY_MESSAGE, e);
                        }

                    })
                    .subscribe();
        } else {
            // This should not happen
            try {
                // Without any usable address no probe is made, but the event is still raised with
                // a ConnectException so the device leaves COMMUNICATION_POSSIBLE.
                fsm.onEvent(device, DeviceEvent.CERTIFICATE_LOADED.name(), null, new ConnectException("No IP connectivity"));
            } catch (TooBusyException e) {
                log.warn(TOO_BUSY_MESSAGE, e);
            }
        }
    }

    /**
     * Transition function for CERTIFICATE_LOADED; args[0] is the probe result and args[1] the
     * error, exactly one of them being non-null as actionTriggerCertificate sends them.
     */
    private StateActionPair<Device> transitionProcessCertificate(Device device, String event, Object... args) {
        final DeviceCommunicator.CertificateResult certificateResult = (DeviceCommunicator.CertificateResult) args[0];
        final Throwable e = (Throwable) args[1];
        Optional<InetAddress> inetAddressO = device.getUsableInetAddress();
        // With no usable address and no result, the device is made not pingable and goes to
        // COMMUNICATION_NOT_POSSIBLE with the INVALID_IP failure for the next action.
        if (inetAddressO.isEmpty()) {
            log.error("InetAddress of the device " + device + " is empty");
            /*
             * this should not happen -> no valid IP -> assume not pingable
             * -> next action assumes that an update from HiDiscovery helps
             */
            if (certificateResult == null) {
                device.setCapability(UserAction.PING, AccessRights.NOT_SUPPORTED);
                device.setNextAction(nextActionProvider.getNextAction(DeviceState.COMMUNICATION_NOT_POSSIBLE,
                        new NextActionBuildInfo(device.getHiDiscoveryMode(), NextActionBuildInfo.CommunicationFailure.INVALID_IP)));

                return new StateActionPairImpl<>(states.get(DeviceState.COMMUNICATION_NOT_POSSIBLE),
                        (dev, ev, arg) -> notifyChangedDeviceState(dev, ev, arg));
            } else {
                return null;
            }
        }

        // Any probe error ends in COMMUNICATION_NOT_POSSIBLE, except a NO_ROUTE or TIMEOUT that
        // still leaves another IP type to try.
        if (e != null) {
            log.warn("Exception while getting a certificate for IP " + inetAddressO.get(), e);
            CertificateInfo.CertificateInfoType failureType = CertificateInfo.CertificateInfoType.NOT_AVAILABLE;
            // Errors other than SouthboundException, and keys without a case below, keep the
            // NOT_AVAILABLE failure type and leave PING as it was.
            if (e instanceof SouthboundException se) {
                switch (se.getKey()) {
                    case NO_ROUTE:
                    case TIMEOUT:
                        // The failed IP type is marked first; if getUsableInetAddress still yields
                        // an address afterwards, the device stays in COMMUNICATION_POSSIBLE and
                        // the probe runs again on that address.
                        device.ipTypeFailed();
                        if (device.getUsableInetAddress().isPresent()) {
                            // tryout next IpType
                            return new StateActionPairImpl<>(states.get(DeviceState.COMMUNICATION_POSSIBLE),
                                    (dev, ev, arg) -> actionTriggerCertificate(dev, ev, arg));
                        }

                        // Only when no address type is left is the failure recorded, as NO_ROUTE
                        // or TIMEOUT depending on the key, with PING and initial password
                        // disabled.
                        failureType = ErrorKey.NO_ROUTE.equals(se.getKey()) ?
                                CertificateInfo.CertificateInfoType.NO_ROUTE : CertificateInfo.CertificateInfoType.TIMEOUT;
                        device.setCapability(UserAction.PING, AccessRights.NOT_SUPPORTED);
                        device.setCapability(UserAction.CONFIGURE_INITIAL_PASSWORD, AccessRights.NOT_SUPPORTED);
                        break;
                    // A refused connection or a TLS error proves the host is reachable, so PING
                    // stays available as READONLY.
                    case REFUSED:
                        failureType = CertificateInfo.CertificateInfoType.CONNECTION_REFUSED;
                        device.setCapability(UserAction.PING, AccessRights.READONLY);
                        break;
                    case SECURITY:
                        failureType = CertificateInfo.CertificateInfoType.TLS_ERROR;
                        device.setCapability(UserAction.PING, AccessRights.READONLY);
                        break;
                    default:
                        break;
                }
            }
            // The failure is stored as a certificate without content so its type can be shown, and
            // the next action is derived from that type.
            device.setCertificate(new CertificateInfo(null, failureType));
            device.setNextAction(nextActionProvider.getNextAction(DeviceState.COMMUNICATION_NOT_POSSIBLE,
                    new NextActionBuildInfo(device.getHiDiscoveryMode(), NextActionProvider.getCommunicationFailure(failureType))));

            return new StateActionPairImpl<>(states.get(DeviceState.COMMUNICATION_NOT_POSSIBLE),
                    (dev, ev, arg) -> notifyChangedDeviceState(dev, ev, arg));
        }

        // Success path: the certificate is stored before setWebIf, which reads its type to choose
        // between http and https.
        device.setCertificate(certificateResult.getCertificateInfo());
        // The response code decides the P5 flag; see evaluateResponseCode.
        evaluateResponseCode(device, certificateResult.getResponseCode());
        setWebIf(device);
        device.setCapability(UserAction.PING, AccessRights.READONLY);

        AgentConfigurationHttp.Type type;
        // A device known not to be P5 always gets the PLAIN agent type; for TRUE or a still
        // unknown flag the type reported by the probe is used.
        if (Boolean.FALSE.equals(device.getIsP5())) {
            type = AgentConfigurationHttp.Type.PLAIN;
        } else {
            type = certificateResult.getType();
        }
        // A stored password wins over the default one when the credentials are set below.
        final String password = deviceAccessService.getDevicePassword(device).orElse(null);

        // Any certificate type other than HTTP counts as secured, including those from a TLS probe
        // that presented a certificate.
        boolean secured = !certificateResult.getCertificateInfo().getType().equals(CertificateInfo.CertificateInfoType.HTTP);
        // The device port is used when set; a port of 0 means 443 when secured and 80 otherwise.
        AgentConfigurationHttp agentConfiguration = new AgentConfigurationHttp(device.getId(), type, secured, inetAddressO.get(),
                device.getPort() == 0 ? (secured ? 443 : 80) : device.getPort(), timeout);
        // Only a secured connection has a fingerprint to pin in the agent configuration.
        if (secured) {
            agentConfiguration.setFingerprint(device.getCertificateFingerprint());
        }
        // Credentials are set from the stored password or, for a device that still needs its
        // password changed, from the fixed default pair; otherwise none are set here.
        if (password != null) {
            agentConfiguration.setCredentials("admin", password);
        } else if (Boolean.TRUE.equals(device.getNeedsPasswordChange())) {
            agentConfiguration.setCredentials("admin", "private");
        } // else has individual password

        // The repository gets the address in use and then the complete new configuration for this
        // device.
        agentConfigurationRepository.updateIp(device.getId(), inetAddressO.get());
        agentConfigurationRepository.save(agentConfiguration);
        // A device not flagged P5, including one whose flag is still unknown, and not needing a
        // password change goes straight to READYP4 without any trust check, so NEED_TRUST and the
        // fingerprint store are skipped.
        if (!Boolean.TRUE.equals(device.getIsP5()) &&
                !Boolean.TRUE.equals(device.getNeedsPasswordChange())) {
            device.setNextAction(nextActionProvider.getNextAction(DeviceState.READYP4, new NextActionBuildInfo(device.getHiDiscoveryMode(), null)));
            addReadyCapabilities(device);
            device.setCapability(UserAction.TRUST_TRANSPORT, AccessRights.READONLY);

            return new StateActionPairImpl<>(states.get(DeviceState.READYP4), (dev, ev, arg) -> notifyChangedDeviceState(dev, ev, arg));
        }

        // The fingerprint is checked against certificates accepted earlier; if it is unknown, the
        // user is asked to trust it unless the configuration trusts this kind of connection
        // automatically.
        boolean b = certificateService.isFingerprintAccepted(device, certificateResult.getCertificateInfo().getThumbprint());
        if (!b && !isAutomaticallyTrusted(secured)) {
            device.setNextAction(nextActionProvider.getNextAction(DeviceState.NEED_TRUST));
            device.setCapability(UserAction.TRUST_TRANSPORT, AccessRights.READWRITE);

            return new StateActionPairImpl<>(states.get(DeviceState.NEED_TRUST), (dev, ev, arg) -> notifyChangedDeviceState(dev, ev, arg));
        }
        // An automatically trusted certificate is accepted on the user's behalf and its
        // fingerprint, secured flag and port are stored, as transitionGiveTrust does for a manual
        // trust.
        if (!b) {
            certificateService.acceptCertificate(device, certificateResult.getCertificateInfo());

            // store the accepted fingerprint together with the secured setting and port
            agentConfigurationRepository.updateFingerprintSecuredAndPort(device.getId(),
                    device.getCertificate().getThumbprint(), secured, agentConfiguration.getPort());
        }

        device.setCapability(UserAction.TRUST_TRANSPORT, AccessRights.READONLY);

        // A device that needs its initial password changed waits in NEED_FPC with that action
        // enabled before any password check.
        if (Boolean.TRUE.equals(device.getNeedsPasswordChange())) {
            device.setNextAction(nextActionProvider.getNextAction(DeviceState.NEED_FPC));
            device.setCapability(UserAction.CONFIGURE_INITIAL_PASSWORD, AccessRights.READWRITE);
            return new StateActionPairImpl<>(states.get(DeviceState.NEED_FPC), (dev, ev, arg) -> notifyChangedDeviceState(dev, ev, arg));
        }

        // With a stored password the system data is loaded at once; otherwise TEST_PRIVATE tries
        // the default password first. The CERTIFICATE_LOADED arguments also reach these actions,
        // but each of them ignores them.
        if (deviceAccessService.getDevicePassword(device).isPresent()) {
            return new StateActionPairImpl<>(states.get(DeviceState.HAS_PASSWORD),
                    (dev, ev, arg) -> actionTriggerSystemGroupAndIpV6AddressList(dev, ev, arg));
        } else {
            return new StateActionPairImpl<>(states.get(DeviceState.TEST_PRIVATE),
                    (dev, ev, arg) -> actionTriggerPasswordCheck(dev, ev, arg));
        }
    }

    /**
     * update device fields based on the information retrieved from the device when trying to connect
     *
     * @param device        device
     * @param responseCode  http response code retrieved from device
     */
    private void evaluateResponseCode(Device device, int responseCode) {
        // 401 means the device asked for authentication and counts as P5; 404 means neither
        // endpoint exists and counts as not P5. A 200 marks a PROSOFT device as not P5; any other
        // code leaves the flag as it was.
        if (responseCode == 401) {
            device.setIsP5(true);
        } else if (responseCode == 404) {
            device.setIsP5(false);
        } else if (DeviceClassification.PROSOFT.equals(device.getClassification()) && responseCode == 200){
            device.setIsP5(false);
        } else {
            log.info("unexpected response code when accessing the mops_data or json_rpc endpoint: " + responseCode);
        }
    }

    /**
     * True when self-signed certificates are accepted and the connection is secured, or when
     * unencrypted connections are accepted and it is not; e.g. an HTTP device with only
     * self-signed acceptance enabled is not trusted automatically.
     */
    public boolean isAutomaticallyTrusted(boolean certificateSecured) {
        return certificateService.isAcceptSelfSignedCertificates() && certificateSecured ||
                certificateService.isAcceptUnencryptedConnections() && !certificateSecured;
    }

    /**
     * Transition function for TRUST_GIVEN. It stores the trust, then chooses NEED_FPC,
     * HAS_PASSWORD or TEST_PRIVATE in the same order as the tail of transitionProcessCertificate.
     */
    private StateActionPair<Device> transitionGiveTrust(Device device, String event, Object... args) {
        // The certificate is accepted and stored only while the device has a usable address;
        // without one only the state and capabilities change.
        device.getUsableInetAddress().ifPresent(a -> {
                    certificateService.acceptCertificate(device, device.getCertificate());

                    // Secured and port follow the same rule as transitionProcessCertificate: any
                    // non-HTTP certificate is secured, and port 0 becomes 443 when secured or 80
                    // when not, so the stored port matches the saved agent configuration.
                    boolean secured = !CertificateInfo.CertificateInfoType.HTTP.equals(device.getCertificate().getType());
                    int port = device.getPort();
                    if (port == 0) {
                        if (secured) {
                            port = 443;
                        } else {
                            port = 80;
                        }
                    }
                    // store the accepted fingerprint together with the secured setting and port
                    agentConfigurationRepository.updateFingerprintSecuredAndPort(device.getId(),
                            device.getCertificate().getThumbprint(), secured, port);
                }
        );

        device.setCapability(UserAction.TRUST_TRANSPORT, AccessRights.READONLY);
        if (Boolean.TRUE.equals(device.getNeedsPasswordChange())) {
            device.setNextAction(nextActionProvider.getNextAction(DeviceState.NEED_FPC));

            device.setCapability(UserAction.CONFIGURE_INITIAL_PASSWORD, AccessRights.READWRITE);
            // The move to NEED_FPC has no action here, so no state-changed notification is sent on
            // this path.
            return new StateActionPairImpl<>(states.get(DeviceState.NEED_FPC), null);
        } else if (deviceAccessService.getDevicePassword(device).isPresent()) {
            return new StateActionPairImpl<>(states.get(DeviceState.HAS_PASSWORD),
                    (dev, ev, arg) -> actionTriggerSystemGroupAndIpV6AddressList(dev, ev, arg));
        } else {
            return new StateActionPairImpl<>(states.get(DeviceState.TEST_PRIVATE),
                    (dev, ev, arg) -> actionTriggerPasswordCheck(dev, ev, arg));
        }
    }

    /**
     * Action of NEED_FPC's PASSWORD_GIVEN transition; expects exactly the new password and the
     * caller's sink from sendPasswordGivenEvent, and returns without doing anything for any other
     * argument count.
     */
    private void actionDoFPC(Device device, String event, Object... args) {
        if (args.length != 2)
            return;

        final String newPassword = (String) args[0];
        @SuppressWarnings({"unchecked"})
        final MonoSink<Device> monoSink = (MonoSink<Device>) args[1];

        // The device is asked to change its password; the result reaches the caller through the
        // sink only, since the chain is subscribed here and its errors are completed away.
        deviceCommunicator.doFpc(device.getId(), newPassword)
                .doOnError(th -> {
                    device.setLastAction(new LastAction(UserAction.CONFIGURE_INITIAL_PASSWORD,
                            LastAction.Result.FAILED, System.currentTimeMillis()));

                    notifyChangedDeviceState(device, DeviceEvent.PASSWORD_GIVEN.name());

                    monoSink.error(th);
                })
                .doOnSuccess(x -> {
                    // On success the new password is stored and written into the agent credentials
                    // before PASSWORD_KNOWN, so the HAS_PASSWORD action that may follow finds it.
                    device.setNeedsPasswordChange(false);
                    deviceAccessService.addDevicePassword(device, newPassword);
                    agentConfigurationRepository.updateCredentials(device.getId(), "admin", newPassword);

                    try {
                        fsm.onEvent(device, DeviceEvent.PASSWORD_KNOWN.name());
                    } catch (TooBusyException e) {
                        log.warn(TOO_BUSY_MESSAGE, e);
                    }

                    device.setCapability(UserAction.CONFIGURE_INITIAL_PASSWORD, AccessRights.NOT_SUPPORTED);
                    device.setLastAction(new LastAction(UserAction.CONFIGURE_INITIAL_PASSWORD,
                            LastAction.Result.OK, System.currentTimeMillis()));
                    monoSink.success(device);
                })
                .doOnError(e ->
                        (e instanceof SouthboundException) && ((SouthboundException) e).getKey().equals(ErrorKey.FAILED),
                        e -> monoSink.success(device))
                .doOnError(monoSink::error)
                .onErrorComplete()
                .subscribe();
    }

    /**
     * After the forced change a P5 device goes to HAS_PASSWORD, and the action both notifies and
     * loads the system data; any other device is ready at once as READYP4.
     */
    private StateActionPair<Device> transitionFpcDone(Device device, String event, Object... args) {
        if (Boolean.TRUE.equals(device.getIsP5())) {
            return new StateActionPairImpl<>(states.get(DeviceState.HAS_PASSWORD), (dev, ev, arg) -> {
                notifyChangedDeviceState(dev, ev, arg);
                actionTriggerSystemGroupAndIpV6AddressList(dev, ev, arg);
            });
        } else {
            addReadyCapabilities(device);
            device.setNextAction(nextActionProvider.getNextAction(DeviceState.READYP4, new NextActionBuildInfo(device.getHiDiscoveryMode(), null)));
            return new StateActionPairImpl<>(states.get(DeviceState.READYP4), (dev, ev, arg) -> notifyChangedDeviceState(dev, ev, arg));
        }
    }

    /**
     * Checks a password with the device and raises PASSWORD_KNOWN or AUTH_FAILURE. It serves both
     * the user's PASSWORD_GIVEN event and automatic retries of the default password, which differ
     * in whether a sink is completed and a last action recorded.
     */
    private void actionTriggerPasswordCheck(Device device, String event, Object... args) {
        final String password;
        final MonoSink<Device> sink;
        final boolean signalLastAction;

        // The event name is checked as well as the argument count, because CERTIFICATE_LOADED also
        // arrives with two arguments (result, error); that path must try the default password
        // rather than cast the result to a String.
        if (args.length == 2 && event.equals(DeviceEvent.PASSWORD_GIVEN.name())) {
            password = (String) args[0];
            sink = (MonoSink<Device>) args[1];
            signalLastAction = true;
        } else {
            // try the default password
            password = "private";
            sink = null;
            signalLastAction = false;
        }

        // An error from the login check means the check itself failed, not a wrong password; the
        // state is left as it is and only the sink, if any, gets the error.
        deviceCommunicator.isLoginPossible(device, password)
                .doOnError(e -> {
                    if (signalLastAction) {
                        device.setLastAction(new LastAction(UserAction.CONFIGURE_DEVICE_ACCESS,
                                LastAction.Result.FAILED, System.currentTimeMillis()));

                        notifyChangedDeviceState(device, DeviceEvent.AUTH_FAILURE.name());
                    }

                    if (sink != null)
                        sink.error(e);
                })
                .doOnSuccess(b -> {
                    // On a successful login the password is stored and written into the agent
                    // credentials before PASSWORD_KNOWN moves the device to HAS_PASSWORD, whose
                    // action needs the stored password.
                    if (Boolean.TRUE.equals(b)) {
                        deviceAccessService.addDevicePassword(device, password);
                        agentConfigurationRepository.updateCredentials(device.getId(), "admin", password);
                        if (signalLastAction) {
                            device.setLastAction(new LastAction(UserAction.CONFIGURE_DEVICE_ACCESS,
                                    LastAction.Result.OK, System.currentTimeMillis()));
                        }
                        device.setCapability(UserAction.CONFIGURE_DEVICE_ACCESS, AccessRights.NOT_SUPPORTED);


                        try {
                            fsm.onEvent(device, DeviceEvent.PASSWORD_KNOWN.name());
                        } catch (TooBusyException e) {
                            log.warn(TOO_BUSY_MESSAGE, e);
                        }
                    } else {
                        try {
                            // A rejected password sets the next action to asking for one and
                            // enables CONFIGURE_DEVICE_ACCESS before AUTH_FAILURE is raised.
                            device.setNextAction(nextActionProvider.getNextAction(DeviceState.NEED_ACCESS_PASSWORD));
                            if (signalLastAction) {
                                device.setLastAction(new LastAction(UserAction.CONFIGURE_DEVICE_ACCESS,
                                        LastAction.Result.FAILED, System.currentTimeMillis()));
                                // With a sink present, the caller learns of the failure through
                                // the returned device and no extra notification is sent here.
                                if (sink == null) {
                                    notifyChangedDeviceState(device, DeviceEvent.AUTH_FAILURE.name());
                                }
                            }
                            device.setCapability(UserAction.CONFIGURE_DEVICE_ACCESS, AccessRights.READWRITE);
                            // From TEST_PRIVATE this moves to NEED_ACCESS_PASSWORD and notifies;
                            // from NEED_ACCESS_PASSWORD it stays put with no action.
                            fsm.onEvent(device, DeviceEvent.AUTH_FAILURE.name());
                        } catch (TooBusyException e) {
                            log.warn(TOO_BUSY_MESSAGE, e);
                        }
                    }

                    // The sink succeeds for a rejected password too; the caller reads the outcome
                    // from the device's last action and state.
                    if (sink != null) {
                        sink.success(device);
                    }
                })
                .onErrorComplete()
                .subscribe();
    }

    /**
     * Notifies first, then retries the default password; the AUTH_FAILURE event and empty
     * arguments make actionTriggerPasswordCheck take its default branch.
     */
    private void actionTriggerPasswordCheckAndNotifyAuthFailure(Device device, String event, Object... args) {
        notifyAuthFailure(device, event, args);
        actionTriggerPasswordCheck(device, event, args);
    }

    /**
     * Action for entering HAS_PASSWORD; without a stored password it raises AUTH_FAILURE at once,
     * since every later step needs authenticated access.
     */
    private void actionTriggerSystemGroupAndIpV6AddressList(Device device, String event, Object... args) {
        Optional<String> devicePassword = deviceAccessService.getDevicePassword(device);
        if (devicePassword.isEmpty()) {
            log.warn("Illegal device state: password is not present");
            try {
                fsm.onEvent(device, DeviceEvent.AUTH_FAILURE.name());
            } catch (TooBusyException e) {
                log.warn(TOO_BUSY_MESSAGE, e);
            }
            return;
        }

        // Runs in order: system group, secure boot status for HIOS only, and the unsaved-changes
        // flag. The then arguments are built when this chain is assembled, so the HIOS check uses
        // the classification at that moment, but each request starts only when its step is
        // reached.
        deviceCommunicator.loadSystemGroup(device.getId())
                .doOnNext(device::setSystem)
                .then(DeviceClassification.HIOS.equals(device.getClassification()) ?
                        deviceCommunicator.getSecureBootStatus(device.getId()).doOnNext(device::setSecureBootStatus) : Mono.empty())
                .then(step2SetSaveConfigStatus(device))
                .doOnNext(device::setHasUnsavedChanges)
                .onErrorResume(t -> !(t instanceof SouthboundException se) || !ErrorKey.UNAUTHORIZED.equals(se.getKey()),
                        t -> Mono.empty())   // Do not show Authentication Failure in case of temporarily inaccessible server
                .doOnError(t -> {
                    // Only an UNAUTHORIZED error gets here, because all others were turned into an
                    // empty result above. The password is dropped and AUTH_FAILURE raised, and the
                    // error then skips steps 3 and 4 until onErrorComplete.
                    deviceAccessService.removeDevicePassword(device);
                    try {
                        fsm.onEvent(device, DeviceEvent.AUTH_FAILURE.name());
                    } catch (TooBusyException e) {
                        log.warn(TOO_BUSY_MESSAGE, e);
                    }
                })
                .then(step3AllowUnsignedFirmware(device))
                .doOnNext(device::setSupportsAllowingUnsignedFirmware)
                .then(step4ipV6AddressList(device))
                .onErrorComplete()
                .subscribe();
    }

    /**
     * Kept as its own step and package-visible; it only returns the device's config status.
     */
    Mono<Boolean> step2SetSaveConfigStatus(Device device) {
        return deviceCommunicator.loadConfigStatus(device.getId());
    }

    /**
     * The last step: sets the ready capabilities and next action, then raises
     * SYSTEM_GROUP_AND_IPV6_LOADED to reach READYP5. It runs after step 3 because
     * addReadyCapabilities reads the unsigned firmware support set there.
     */
    Mono<List<Device.Ipv6>> step4ipV6AddressList(Device device) {
        // The list holds one empty Ipv6 entry only to give doOnNext an element; nothing reads the
        // list afterwards.
        return Mono.just(Collections.singletonList(new Device.Ipv6()))
                .doOnNext(iPv6 -> {
                    try {
                        addReadyCapabilities(device);
                        device.setNextAction(nextActionProvider.getNextAction(DeviceState.READYP5, new NextActionBuildInfo(device.getHiDiscoveryMode(), null)));
                        fsm.onEvent(device, DeviceEvent.SYSTEM_GROUP_AND_IPV6_LOADED.name());
                    } catch (TooBusyException e) {
                        log.warn(TOO_BUSY_MESSAGE, e);
                    }
                });
    }

    /**
     * Enables the user actions of a ready P5 device; anything not flagged P5 gets none of them.
     * HIOS gets the full set, HIEOS only firmware upload and reboot.
     */
    private void addReadyCapabilities(Device device) {
        if (Boolean.TRUE.equals(device.getIsP5())) {
            device.setCapability(UserAction.CHANGE_HIDISCOVERY_MODE, AccessRights.READWRITE);
            device.setCapability(UserAction.EDIT_DEVICE_DETAILS, AccessRights.READWRITE);
            device.setCapability(UserAction.SAVE_DEVICE_CONFIG, AccessRights.READWRITE);
            if (isHios(device)) {
                device.setCapability(UserAction.UPLOAD_CLI, AccessRights.READWRITE);
                device.setCapability(UserAction.UPLOAD_FIRMWARE, AccessRights.READWRITE);
                // Unsigned firmware can be allowed only while secure boot is not ENABLED and the
                // device reported support; without support the capability keeps its earlier value.
                if (!SecureBootStatus.ENABLED.equals(device.getSecureBootStatus())) {
                    // unsigned firmware only activatible when secure boot is disabled
                    if (device.isSupportsAllowingUnsignedFirmware()) {
                        device.setCapability(UserAction.ALLOW_UNSIGNED_FIRMWARE, AccessRights.READWRITE);
                    }
                } else {
                    device.setCapability(UserAction.ALLOW_UNSIGNED_FIRMWARE, AccessRights.NOT_SUPPORTED);
                }
                device.setCapability(UserAction.REBOOT, AccessRights.READWRITE);
                device.setCapability(UserAction.SECURE_BOOT, AccessRights.NOT_SUPPORTED);
                // Secure boot is shown read-only when its status is known as ENABLED or DISABLED,
                // and stays NOT_SUPPORTED for any other status.
                if (SecureBootStatus.ENABLED.equals(device.getSecureBootStatus()) ||
                        SecureBootStatus.DISABLED.equals(device.getSecureBootStatus())) {
                    device.setCapability(UserAction.SECURE_BOOT, AccessRights.READONLY);
                }
            } else if(isHieos(device)) {
                device.setCapability(UserAction.UPLOAD_FIRMWARE, AccessRights.READWRITE);
                device.setCapability(UserAction.REBOOT, AccessRights.READWRITE);
            }
        }
    }

    /**
     * Takes away every capability addReadyCapabilities may grant, but only for a device flagged
     * P5.
     */
    private void removeReadyCapabilities(Device device) {
        if (Boolean.TRUE.equals(device.getIsP5())) {
            device.setCapability(UserAction.CHANGE_HIDISCOVERY_MODE, AccessRights.NOT_SUPPORTED);
            device.setCapability(UserAction.EDIT_DEVICE_DETAILS, AccessRights.NOT_SUPPORTED);
            device.setCapability(UserAction.SAVE_DEVICE_CONFIG, AccessRights.NOT_SUPPORTED);
            device.setCapability(UserAction.UPLOAD_CLI, AccessRights.NOT_SUPPORTED);
            device.setCapability(UserAction.UPLOAD_FIRMWARE, AccessRights.NOT_SUPPORTED);
            device.setCapability(UserAction.ALLOW_UNSIGNED_FIRMWARE, AccessRights.NOT_SUPPORTED);
            device.setCapability(UserAction.REBOOT, AccessRights.NOT_SUPPORTED);
            device.setCapability(UserAction.SECURE_BOOT, AccessRights.NOT_SUPPORTED);
        }
    }

    /**
     * Used on entering NEED_ACCESS_PASSWORD and when a ready device loses authorization: access
     * configuration becomes the next action and editing actions are disabled before the
     * notification is sent.
     */
    private void notifyAuthFailure(Device device, String event, Object... args) {
        device.setNextAction(UserAction.CONFIGURE_DEVICE_ACCESS);

        device.setCapability(UserAction.CONFIGURE_DEVICE_ACCESS, AccessRights.READWRITE);
        device.setCapability(UserAction.EDIT_DEVICE_DETAILS, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.CHANGE_HIDISCOVERY_MODE, AccessRights.NOT_SUPPORTED);
        device.setCapability(UserAction.SAVE_DEVICE_CONFIG, AccessRights.NOT_SUPPORTED);

        notifyChangedDeviceState(device, event, args);
    }

    /**
     * Event and arguments are accepted only to match the action signature; the notification
     * carries just the device id, so listeners must reload the device to see what changed.
     */
    private void notifyChangedDeviceState(Device device, String event, Object... args) {
        notificationService.notify(
                new NotificationDto(NotificationDto.NotificationType.DEVICE_STATE_CHANGED, NotificationDto.Severity.INFO,
                        List.of(device.getId().toString()))
        );
    }

    /**
     * Builds the link shown for the device's web interface from the certificate type and the
     * address in use; without a certificate the previous value is left unchanged.
     */
    private void setWebIf(Device device) {
        Optional<InetAddress> inetAddress;

        if (device.getCertificate() == null) {
            return;
        }

        // HTTP certificates give http links and every other type https.
        String protocol = device.getCertificate().getType().equals(CertificateInfo.CertificateInfoType.HTTP) ? "http" : "https";
        inetAddress = device.getUsableInetAddress();
        // A P5 device gets a link without a port. IPv6 hosts are wrapped in brackets, and a host
        // string with a zone index (containing '%') gets no link at all, leaving the old value.
        if (Boolean.TRUE.equals(device.getIsP5())) {
            inetAddress.ifPresent(a -> {
                String hostAddress = a.getHostAddress();
                if (a instanceof Inet6Address) {
                    if (!hostAddress.contains("%")) {
                        device.setWebInterface(protocol + "://[" + hostAddress + "]");
                    }
                } else {
                    device.setWebInterface(protocol + "://" + hostAddress);
                }
            });
        } else if (DeviceClassification.PROSOFT.equals(device.getClassification()) && inetAddress.isPresent()) {
            // PROSOFT devices that are not flagged P5 get the device port appended when it is not
            // 0, e.g. port 8080 on an IPv4 host gives the protocol, the host and ":8080"; the '%'
            // rule for IPv6 applies here too.
            String host = inetAddress.get().getHostAddress();

            if (device.getPort() == 0) {
                if (inetAddress.get() instanceof Inet6Address) {
                    if (!host.contains("%")) {
                        device.setWebInterface(protocol + "://[" + host + "]");
                    }
                } else {
                    device.setWebInterface(protocol + "://" + host);
                }
            } else {
                if (inetAddress.get() instanceof Inet6Address) {
                    if (!host.contains("%")) {
                        device.setWebInterface(protocol + "://[" + host + "]:" + device.getPort());
                    }
                } else {
                    device.setWebInterface(protocol + "://" + host + ":" + device.getPort());
                }
            }
        } else if (Boolean.FALSE.equals(device.getIsP5())) {
            // A device known not to be P5 gets an appletlauncher link with the bare host address
            // and no protocol or port.
            inetAddress.ifPresent(a -> {
                String hostAddress = a.getHostAddress();
                device.setWebInterface("appletlauncher:" + hostAddress);
            });
        }
    }

    /**
     * The flag's value is discarded: support is true when the request finishes without error, even
     * if empty, and false on any error.
     */
    private Mono<Boolean> step3AllowUnsignedFirmware(Device device) {
        return deviceCommunicator.getAllowUnsignedFirmwareFlag(device.getId())
                .then(Mono.just(true))
                .onErrorResume(e -> Mono.just(false));
    }

    /**
     * Compares the classification with equals, so a device without classification is neither HIOS
     * nor HIEOS and gets only the common ready capabilities.
     */
    private boolean isHios(Device device) {
        return DeviceClassification.HIOS.equals(device.getClassification());
    }

    private boolean isHieos(Device device) {
        return DeviceClassification.HIEOS.equals(device.getClassification());
    }
}
