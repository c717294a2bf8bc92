/*
 * Carries a device over the REST API as a flat bean, with the id as text and the IPv4, IPv6 and
 * system details in nested classes that mirror those of Device.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.AccessRights;
import com.brarilix.explorer.model.CertificateInfo;
import com.brarilix.explorer.model.DeviceClassification;
import com.brarilix.explorer.model.DeviceState;
import com.brarilix.explorer.model.HiDiscoveryMode;
import com.brarilix.explorer.model.LastAction;
import com.brarilix.explorer.model.SecureBootStatus;
import com.brarilix.explorer.model.UserAction;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A device as the REST API shows it.
 */
@Data
@NoArgsConstructor
public class DeviceDto {

    private String id;
    private String networkInterfaceName;
    private String serialNumber;
    private String productFamily;
    private String firmwareVersion;
    private String webInterface;
    private String macAddress;
    private Ipv4Dto ipv4;
    private List<Ipv6Dto> ipv6;
    private SysDto system;
    private CertificateInfo certificate;
    private DeviceState state;
    private DeviceClassification classification;
    private Boolean signaling;
    private HiDiscoveryMode hiDiscoveryMode;
    private Boolean foundInLastScan;
    private UserAction nextAction;
    private Map<UserAction, AccessRights> capabilities;
    private LastAction lastAction;
    /**
     * In Device this value comes from the rebooting flag.
     */
    private Boolean waiting;
    /**
     * In Device this is true exactly when the state is READYP4.
     */
    private Boolean advancedConfigNotPossible;
    private Boolean hasUnsavedChanges;
    private SecureBootStatus secureBootStatus;

    /**
     * Bean Validation requires address, prefix and gateway when this DTO is validated;
     * networkProtocol may be null and is free text, unlike the enum in Device.Ipv4.
     */
    @Data
    @NoArgsConstructor
    public static class Ipv4Dto {

        @NotNull
        private String address;
        @NotNull
        private Integer prefix;
        @NotNull
        private String gateway;
        private String networkProtocol;
    }

    @Data
    @NoArgsConstructor
    public static class Ipv6Dto {

        private String address;
        private Integer prefix;
        /**
         * A primitive, so it reads as false when the JSON omits it.
         */
        private boolean linkLocal;
    }

    @Data
    @NoArgsConstructor
    public static class SysDto {

        private String name;
        private String location;
        private String contact;
        private Long upTime;
    }
}
