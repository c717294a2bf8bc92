package com.brarilix.southbound.gateway.protocol.hidiscovery;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.brarilix.southbound.gateway.protocol.Response;

import hmi.network.hidiscovery.v2.HiDiscoveryDevice;

import java.net.InetAddress;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Response returned after a HiDiscovery request is completed.
 *
 * <p>Contains the set of device information reported for a discovered device.</p>
 *
 * <p>The {@link #hiDiscoveryDevice} field keeps the original
 * library object; it is not serialized.</p>
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString
public class HiDiscoveryResponse extends Response {

    /** Raw device object from the HMI library. */
    @JsonIgnore
    private transient HiDiscoveryDevice hiDiscoveryDevice;

    private String deviceId;
    private String networkInterface;
    private String systemName;
    private String productDescription;
    private String firmwareVersion;
    private String macAddress;
    private String interfaceType;
    private InetAddress ipv4Address;
    private Integer ipv4Prefix;
    private InetAddress ipv4Gateway;
    private String networkProtocol;
    private String ipv6LinkLocalAddress;
    /**
     * Boxed types let these flags and ipv4Prefix stay null when no value was set, instead of
     * defaulting to false or zero as primitives would.
     */
    private Boolean signaling;
    private Boolean needsPasswordChange;
    /**
     * Field initializers run in every constructor, so a response whose mode is never set still
     * reports READ_ONLY.
     */
    private HiDiscoveryMode hiDiscoveryMode = HiDiscoveryMode.READ_ONLY;

    public HiDiscoveryResponse(UUID requestId) {
        super(requestId);
    }
}
