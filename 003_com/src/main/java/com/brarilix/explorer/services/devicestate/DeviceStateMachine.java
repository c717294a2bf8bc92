package com.brarilix.explorer.services.devicestate;

import com.brarilix.explorer.model.AccessRights;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.HiDiscoveryMode;
import com.brarilix.explorer.model.UserAction;

import reactor.core.publisher.Mono;

/**
 * Drives a Device through DeviceState transitions. The Mono-returning operations do nothing until
 * subscribed. start must leave the device in a resting state before setIp, doFpc or the other
 * operations are called.
 */
public interface DeviceStateMachine {

    /**
     * This method will evaluate necessary checks and update subsequent state of device. All other device related operation
     * (like {@link #setIp(Device, Device.Ipv4)} or {@link #doFpc(Device, String)}) must be called only on device in resting state.
     * @param device
     */
    void start(Device device);

    /**
     * Send ip address to device.
     * @param device device which should receive new ip address
     * @param ipv4 the ip address
     * @return reactive interface that will trigger the operation
     */
    Mono<Device> setIp(Device device, Device.Ipv4 ipv4);

    /**
     * Configure device to use link local address.
     * @param device devide which should use link local address
     * @return reactive interface that will trigger the operation
     */
    Mono<Device> useIpV6LL(Device device);

    /**
     * Accept certificate for device. Device must be in {@link DeviceState#READY_TO_ACCEPT_CERTIFICATE}.
     * @param device device for which the certificate should be accepted.
     */
    void acceptCertificate(Device device);

    /**
     * Import factory configuration, save device to inventory and change state to {@link DeviceState#INTEGRATED}.
     * Device must be in {@link DeviceState#READY_TO_INTEGRATE} state.
     * @param device device which should be integrated
     * @param nodeName internal device name
     * @return reactive interface that will trigger the operation
     */
    Mono<Device> doFpc(Device device, String nodeName);

    /**
     * Set password for device.
     * Device must be in {@link DeviceState#READY_TO_ACCEPT_PASSWORD}.
     * State machine will verify that provided password is working and if yes state will change to {@link DeviceState#RELOADING_IP}
     * ({@code setPassword} on {@link DeviceState#LOADING_IP} will be called once reloading is done). If password is not working then
     * {@link DeviceState#AUTH_FAILURE} is triggered.
     * @param device device for which password should be set.
     * @param password
     * @return reactive interface that will trigger the operation
     */
    Mono<Device> setPassword(Device device, String password);

    /**
     * Set HiDiscovery capabilities for given device.
     * @param device which should get capabilities.
     */
    default void setHiDiscoveryCapabilities(Device device) {
        // RELOAD_DEVICE is granted READONLY first so that the READWRITE and READONLY modes keep
        // it. Only the fallback branch lowers it to NOT_SUPPORTED.
        device.setCapability(UserAction.RELOAD_DEVICE, AccessRights.READONLY);

        // The constant is on the left of equals, so a device with no HiDiscovery mode (null) falls
        // through to the last branch instead of throwing.
        if (HiDiscoveryMode.READWRITE.equals(device.getHiDiscoveryMode())) {
            device.setCapability(UserAction.EDIT_SYSTEM_NAME, AccessRights.READWRITE);
            device.setCapability(UserAction.CHANGE_SIGNALING, AccessRights.READWRITE);
            device.setCapability(UserAction.CONFIGURE_IP, AccessRights.READWRITE);
        }
        else if (HiDiscoveryMode.READONLY.equals(device.getHiDiscoveryMode())) {
            device.setCapability(UserAction.CHANGE_SIGNALING, AccessRights.READONLY);
            device.setCapability(UserAction.CONFIGURE_IP, AccessRights.READONLY);
            device.setCapability(UserAction.EDIT_SYSTEM_NAME, AccessRights.READONLY);
        }
        else {
            // Any other mode, including null, ends here. Reload and signaling become unsupported,
            // while the IP and system name stay visible read-only.
            device.setCapability(UserAction.CONFIGURE_IP, AccessRights.READONLY);
            device.setCapability(UserAction.RELOAD_DEVICE, AccessRights.NOT_SUPPORTED);
            device.setCapability(UserAction.CHANGE_SIGNALING, AccessRights.NOT_SUPPORTED);
            device.setCapability(UserAction.EDIT_SYSTEM_NAME, AccessRights.READONLY);
        }
    }

    void authFailure(Device device);

}
