package com.brarilix.explorer.model;

import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A device found by a scan, with what is known about it and the state the explorer keeps for it.
 */
@Data
@NoArgsConstructor
public class Device {

    private UUID id;

    private String networkInterfaceName;

    private Integer networkInterfaceIndex;

    private String serialNumber;

    private String productFamily;

    private String firmwareVersion;

    private String webInterface;

    private String macAddress;

    private Ipv4 ipv4;

    private List<Ipv6> ipv6 = new ArrayList<>();

    private Sys system;

    private CertificateInfo certificate;

    /**
     * A new device starts in DISCOVERED, where the state machine's persister picks it up.
     */
    private DeviceState state = DeviceState.DISCOVERED;

    private DeviceClassification classification;

    private Boolean signaling;

    private HiDiscoveryMode hiDiscoveryMode;

    private boolean foundInLastScan = true;

    private UserAction nextAction;

    private Map<UserAction, AccessRights> capabilities = new LinkedHashMap<>();

    private LastAction lastAction;

    private Boolean hasUnsavedChanges;

    private SecureBootStatus secureBootStatus;

    private int port;

    private Boolean isP5;

    private Boolean needsPasswordChange;

    private IpType useIpType = IpType.IP_V4;

    private boolean rebooting;

    private boolean supportsAllowingUnsignedFirmware;

    public void setCapability(UserAction action, AccessRights rights) {
        capabilities.put(action, rights);
    }

    public void clearCapabilities() {
        capabilities.clear();
    }

    /**
     * True while the device reboots.
     */
    public Boolean getWaiting() {
        return rebooting;
    }

    /**
     * A device ready without the management API (P4) offers no advanced configuration.
     */
    public Boolean getAdvancedConfigNotPossible() {
        return DeviceState.READYP4.equals(state);
    }

    public String getCertificateFingerprint() {
        return certificate == null ? null : certificate.getThumbprint();
    }

    /**
     * The address to reach the device by, as useIpType allows: a valid IPv4 address first, then the
     * link-local IPv6 address (scoped to the device's interface when its index is known).
     */
    public Optional<InetAddress> getUsableInetAddress() {
        if (useIpType == IpType.NONE) {
            return Optional.empty();
        }
        if (useIpType != IpType.IP_V6_LL && ipv4 != null && ipv4.isValid()) {
            return Optional.of(InetAddresses.forString(ipv4.getAddress()));
        }
        return IpV6LinkLocalUtils.getLinkLocal(ipv6).filter(Ipv6::isValid).map(linkLocal -> {
            InetAddress address = InetAddresses.forString(linkLocal.getAddress());
            if (networkInterfaceIndex == null) {
                return address;
            }
            try {
                return Inet6Address.getByAddress(null, address.getAddress(), networkInterfaceIndex);
            } catch (UnknownHostException e) {
                return address;
            }
        });
    }

    /**
     * The address of the current IpType does not answer: the next type is used.
     */
    public void ipTypeFailed() {
        useIpType = useIpType == null || useIpType == IpType.IP_V4 ? IpType.IP_V6_LL : IpType.NONE;
    }

    public enum IpType {
        IP_V4,
        IP_V6_LL,
        NONE
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Ipv4 {

        private String address;

        private Integer prefix;

        private String gateway;

        private NetworkProtocol networkProtocol;

        /**
         * An IPv4 address other than 0.0.0.0 with a prefix of 1 to 32.
         */
        public boolean isValid() {
            return address != null && InetAddresses.isInetAddress(address)
                    && InetAddresses.forString(address) instanceof Inet4Address
                    && !"0.0.0.0".equals(address)
                    && prefix != null && prefix > 0 && prefix <= 32;
        }

        /**
         * The prefix as a dotted mask, e.g. 24 gives 255.255.255.0.
         */
        public String getSubnetMask() {
            int mask = prefix == null || prefix == 0 ? 0 : -1 << (32 - prefix);
            return InetAddresses.fromInteger(mask).getHostAddress();
        }

        public enum NetworkProtocol {
            NONE,
            DHCP,
            BOOTP,
            LOCAL,
            UNKNOWN
        }
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Ipv6 {

        private String address;

        private Integer prefix;

        private boolean linkLocal;

        public boolean isValid() {
            return address != null && InetAddresses.isInetAddress(address)
                    && InetAddresses.forString(address) instanceof Inet6Address
                    && prefix != null && prefix >= 0 && prefix <= 128;
        }
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Sys {

        private String name;

        private String location;

        private String contact;

        private Long upTime;
    }
}
