package com.brarilix.explorer.model;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Which address the explorer reaches a device by, and when an IPv4 setting counts as one.
 */
class DeviceTest {

    @Test
    void aValidIpv4IsUsedFirstThenTheScopedLinkLocalThenNothing() throws Exception {
        Device device = new Device();
        device.setIpv4(new Device.Ipv4("10.1.2.3", 24, "0.0.0.0", Device.Ipv4.NetworkProtocol.NONE));
        device.setIpv6(List.of(new Device.Ipv6("fe80::1", 64, true)));
        device.setNetworkInterfaceIndex(7);
        assertThat(device.getUsableInetAddress()).contains(InetAddress.getByName("10.1.2.3"));

        device.ipTypeFailed();
        Optional<InetAddress> linkLocal = device.getUsableInetAddress();
        assertThat(linkLocal).containsInstanceOf(Inet6Address.class);
        assertThat(((Inet6Address) linkLocal.get()).getScopeId()).isEqualTo(7);

        device.ipTypeFailed();
        assertThat(device.getUsableInetAddress()).isEmpty();

        // without a valid IPv4 the link-local address is used at once
        device.setUseIpType(Device.IpType.IP_V4);
        device.setIpv4(new Device.Ipv4("0.0.0.0", 0, "0.0.0.0", Device.Ipv4.NetworkProtocol.NONE));
        assertThat(device.getUsableInetAddress()).isEqualTo(linkLocal);
    }

    @Test
    void ipv4NeedsAnAddressOtherThanZeroAndAPrefixAndGivesItsMask() {
        assertThat(new Device.Ipv4("10.1.2.3", 24, "", null).isValid()).isTrue();
        assertThat(new Device.Ipv4("0.0.0.0", 24, "", null).isValid()).isFalse();
        assertThat(new Device.Ipv4("10.1.2.3", 0, "", null).isValid()).isFalse();
        assertThat(new Device.Ipv4("fe80::1", 24, "", null).isValid()).isFalse();
        assertThat(new Device.Ipv4("10.1.2.3", 22, "", null).getSubnetMask()).isEqualTo("255.255.252.0");
        assertThat(new Device.Ipv4("10.1.2.3", 32, "", null).getSubnetMask()).isEqualTo("255.255.255.255");
    }
}
