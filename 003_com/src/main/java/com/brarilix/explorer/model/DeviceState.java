/*
 * Enumerates device states, listed from DISCOVERED through IP, trust and password needs to READYP4
 * and READYP5.
 */
package com.brarilix.explorer.model;

public enum DeviceState {
    DISCOVERED,
    IP_NOT_CONFIGURABLE,
    REQUIRES_IPV6LL_ACCEPTANCE,
    REQUIRES_IP,
    COMMUNICATION_NOT_POSSIBLE,
    COMMUNICATION_POSSIBLE,
    NEED_TRUST,
    TEST_PRIVATE,
    NEED_FPC,
    NEED_ACCESS_PASSWORD,
    HAS_PASSWORD,
    READYP4,
    READYP5
}
