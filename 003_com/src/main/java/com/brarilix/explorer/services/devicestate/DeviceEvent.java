package com.brarilix.explorer.services.devicestate;

/**
 * Events that drive a device through the state machine. Each constant's doc lists the DeviceState
 * values it may be fired from, and that list is the only contract for when the event is valid.
 * START is the one event accepted from resting states such as INTEGRATED, DECOMMISSIONED or
 * NOT_REACHABLE, so it serves as the re-evaluation entry point. AUTH_FAILURE shares its name with
 * DeviceState.AUTH_FAILURE, but the two are distinct types.
 */
public enum DeviceEvent {

    /**
     * Start device management procedure.
     * This event can be triggered on device from following states:
     * - {@link DeviceState#WITHOUT_IP}
     * - {@link DeviceState#INCORRECT_IP}
     * - {@link DeviceState#DEPLOY_OTHER_DEVICE}
     * - {@link DeviceState#DECOMMISSIONED}
     * - {@link DeviceState#FACTORY_RESET}
     * - {@link DeviceState#NOT_REACHABLE}
     * - {@link DeviceState#READY_TO_ACCEPT_CERTIFICATE}
     * - {@link DeviceState#READY_TO_ACCEPT_TRUST}
     * - {@link DeviceState#READY_TO_ACCEPT_PASSWORD}
     * - {@link DeviceState#INCOMPATIBLE_DEVICE}
     * - {@link DeviceState#AUTH_FAILURE}
     * - {@link DeviceState#READY_TO_DEPLOY_DEVICE}
     * - {@link DeviceState#SHOULD_INVALIDATE_PASSWORD}
     * - {@link DeviceState#READY_TO_INTEGRATE}
     * - {@link DeviceState#INTEGRATED}
     */
    START,

    /**
     * Indicate device has previously accepted ipv4 address.
     * This event can be triggered on device from following states:
     * - {@link DeviceState#READY_TO_ASSIGN_IP}
     */
    IP_ADDRESS_GIVEN,

    /**
     * Indicate device has new ipv4 address
     * This event can be triggered on device from following states:
     * - {@link DeviceState#DEPLOYING}
     */
    IP_ADDRESS_SET,

    /**
     * Indicate device has use ipv6 link-local address
     * This event can be triggered on device from following states:
     * - {@link DeviceState#DEPLOYING}
     */
    USE_IPV6LL,

    /**
     * Indicate device has accepted certificate.
     * This event can be triggered on device from following states:
     * - {@link DeviceState#READY_TO_ACCEPT_CERTIFICATE}
     */
    CERTIFICATE_LOADED,

    /**
     * Indicate device has accepted trust.
     * This event can be triggered on device from following states:
     * - {@link DeviceState#READY_TO_ACCEPT_TRUST}
     */
    TRUST_GIVEN,

    /**
     * Indicate device has accepted password.
     * This event can be triggered on device from following states:
     * - {@link DeviceState#READY_TO_ACCEPT_PASSWORD}
     * - {@link DeviceState#NO_USERS_DEFINED}
     */
    PASSWORD_GIVEN,

    /**
     * Indicate authentication with the device failed.
     * This event can be triggered on following states:
     * - {@link DeviceState#AUTH_FAILURE}
     */
    AUTH_FAILURE,

    /**
     * Indicate device has previously accepted password.
     * This event can be triggered on device from following states:
     * - {@link DeviceState#PASSWORD_REQUIRED}
     */
    PASSWORD_KNOWN,

    /**
     * Indicate device has successfully loaded system group and ipv6 link-local interfaces.
     * This event can be triggered on device from following states:
     * - {@link DeviceState#LOADING_SYSTEM_GROUP_AND_IPV6}
     */
    SYSTEM_GROUP_AND_IPV6_LOADED
}
