/*
 * Request model for the discovery protocol. In JSON it leaves out empty lists, a null address or
 * ID, and the default timeout. By default it is a SCAN with a timeout of 40_000 and no interfaces.
 * The handler sets the device field and appends the cached interface when a device ID is given;
 * the device is never written to JSON.
 */
package com.brarilix.southbound.gateway.protocol.hidiscovery;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_DEFAULT;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.brarilix.southbound.gateway.protocol.Request;

import hmi.network.hidiscovery.v2.HiDiscoveryDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode(callSuper=true)
@ToString
@NoArgsConstructor
public class HiDiscoveryRequest extends Request {

    public static final String PROTOCOL_HIDISCOVERY = "hidiscovery";

    @Getter
    private HiDiscoveryCommand command = HiDiscoveryCommand.SCAN;

    @Getter
    @JsonInclude(NON_EMPTY)
    private List<String> networkInterfaces = new ArrayList<>();

    @Getter
    @JsonInclude(NON_NULL)
    private InetAddress inetAddress;

    @Getter
    @JsonInclude(NON_NULL)
    private String deviceId;

    @Getter
    @JsonInclude(NON_DEFAULT)
    private int timeout = 40_000;

    @Getter
    @JsonIgnore
    private transient HiDiscoveryDevice hiDiscoveryDevice;

    /**
     * No setter is generated for this final map, so it is filled with addSetAttribute. As an
     * EnumMap it iterates in DeviceAttribute order, so IP_ADDRESS is applied before PREFIX_LENGTH
     * and GATEWAY.
     */
    @Getter
    @JsonInclude(NON_EMPTY)
    private final Map<DeviceAttribute, Object> setAttributes = new EnumMap<>(DeviceAttribute.class);

    public HiDiscoveryRequest(HiDiscoveryCommand command) {
        this.command = command;
    }

    @Override
    public String getProtocol() {
        return PROTOCOL_HIDISCOVERY;
    }

    /**
     * Setting the same attribute again replaces the earlier value.
     */
    public void addSetAttribute(DeviceAttribute attribute, Object value) {
        setAttributes.put(attribute, value);
    }

    /**
     * The handler's set applies only SYSTEM_NAME, IP_ADDRESS, PREFIX_LENGTH, GATEWAY and
     * SIGNAL_STATE; it logs any other attribute as unsupported.
     */
    public enum DeviceAttribute {
        SYSTEM_NAME, MAC_ADDRESS, DEVICE_UUID, FIRMWARE_VERSION, PRODUCT_DESCRIPTION, IPV6_LINK_LOCAL_ADDRESS,
        FORCE_PASSWORD_CHANGE, IP_CFG_PROTOCOL, IP_ADDRESS_TYPE, IP_ADDRESS, PREFIX_LENGTH, GATEWAY, SIGNAL_STATE, WRITE_ACCESS
    }
}
