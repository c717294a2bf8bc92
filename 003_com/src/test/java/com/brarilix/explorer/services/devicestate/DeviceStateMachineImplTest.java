package com.brarilix.explorer.services.devicestate;

import static org.assertj.core.api.Assertions.assertThat;

import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.DeviceState;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Requests the device's state has no transition for.
 */
class DeviceStateMachineImplTest {

    @Test
    void anAddressForADeviceWhoseIpCannotBeConfiguredAnswersAtOnce() {
        Device device = new Device();
        device.setState(DeviceState.IP_NOT_CONFIGURABLE);

        Device answer = new DeviceStateMachineImpl()
                .setIp(device, new Device.Ipv4("10.1.2.3", 24, "0.0.0.0", Device.Ipv4.NetworkProtocol.NONE))
                .block(Duration.ofSeconds(5));

        assertThat(answer).isSameAs(device);
        assertThat(answer.getState()).isEqualTo(DeviceState.IP_NOT_CONFIGURABLE);
    }
}
