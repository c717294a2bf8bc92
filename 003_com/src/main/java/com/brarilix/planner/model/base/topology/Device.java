/*
 * Represents a device node with its type, name, product details, an optional system record and an
 * IPv6 setting, plus the group it belongs to. Equality and hashing come from Node, so none of
 * these fields affect them.
 */
package com.brarilix.planner.model.base.topology;

import com.brarilix.planner.controllers.model.topology.DeviceType;
import com.brarilix.planner.model.base.Network;
import com.brarilix.planner.model.base.Node;
import com.brarilix.planner.model.base.Reference;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

public class Device extends Node<Network> {

    public Device() {
    }

    /**
     * Creates a device outside any network by passing null to Node.
     */
    public Device(DeviceType deviceType) {
        super(null);
        this.deviceType = deviceType;
    }

    public Device(DeviceType deviceType, String name) {
        super(null);
        this.deviceType = deviceType;
        this.name = name;
    }

    public Device(Network network, DeviceType deviceType) {
        super(network);
        this.deviceType = deviceType;
    }

    /**
     * Writes through the one Reference holder created with the field, which no code here replaces,
     * so getGroup reads what setGroup last stored.
     */
    public void setGroup(Group group) {
        groupRef.set(group);
    }

    public Group getGroup() {
        return groupRef.get();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "Device(super=" + super.toString() + ", name=" + getName() + ")";
    }

    @Getter
    @Setter
    private DeviceType deviceType;
    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private String description;
    @Getter
    @Setter
    private String productCode;
    @Getter
    @Setter
    private UUID imageId;

    @Getter
    @Setter
    private Sys system;

    @Getter
    @Setter
    private Ipv6 ipv6;

    private Reference<Group> groupRef = new Reference<>(null);

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Sys {
        private String name;
        private String contact;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Ipv6 {
        private String address;
        private Integer prefix;

        /**
         * Checks only that both parts are present; neither the address text nor the prefix range
         * is examined.
         */
        public boolean isValid() {
            return address != null && prefix != null;
        }

        /**
         * A literal address is parsed without a lookup, while other text is resolved as a host
         * name, and a failed resolution counts as not link-local. A null address resolves to
         * loopback, so it also gives false.
         */
        public boolean isLinkLocal() {
            try {
                return InetAddress.getByName(address).isLinkLocalAddress();
            } catch (UnknownHostException e) {
                return false;
            }
        }
    }
}
