/*
 * Finds the first link-local entry in a list of Device.Ipv6 values and returns it as the entry,
 * its address string, or an InetAddress. Each method builds on the one before, so a null list or a
 * list without a link-local entry gives an empty Optional at every level.
 */
package com.brarilix.explorer.model;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Optional;

public class IpV6LinkLocalUtils {

    public static final int LINK_LAYER_DEFAULT_PREFIX_LENGTH = 64;

    private IpV6LinkLocalUtils() {
        // no-op
    }

    public static Optional<Device.Ipv6> getLinkLocal(List<Device.Ipv6> addressList) {
        if (null == addressList) {
            return Optional.empty();
        }
        return addressList.stream()
                .filter(ipv6 -> ipv6.isLinkLocal())
                .findFirst();
    }

    public static Optional<InetAddress> getLinkLocalAddress(List<Device.Ipv6> addressList) {
        Optional<String> addrSring = getLinkLocalString(addressList);
        if (addrSring.isPresent()) {
            try {
                // A string that fails to resolve also gives an empty Optional.
                return Optional.of(InetAddress.getByName(addrSring.get()));
            } catch (UnknownHostException e) {
                // ignore
            }
        }
        return Optional.empty();
    }

    public static Optional<String> getLinkLocalString(List<Device.Ipv6> addressList) {
        Optional<Device.Ipv6> optionalIpv6 = getLinkLocal(addressList);
        return optionalIpv6.map(Device.Ipv6::getAddress);
    }

}
