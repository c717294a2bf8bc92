/*
 * One device of the inventory: identity strings, system details, addresses, MAC addresses and
 * interfaces.
 */
package com.brarilix.data.topology.v0;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A device; id is a UUID in text form. The lists are never null.
 */
@Data
@NoArgsConstructor
public class Node {
    private String id;
    private String systemName;
    private String systemDescription;
    private String systemContact;
    private String systemLocation;
    private String firmwareVersion;
    private String serialNumber;
    private String productCode;
    /**
     * Each entry carries its own prefix and assignment tags.
     */
    private List<IpV4Address> ipV4Addresses = new ArrayList<>();
    private List<IpV6Address> ipV6Addresses = new ArrayList<>();
    /**
     * MAC addresses as plain strings; this class checks no format.
     */
    private List<String> macAddresses = new ArrayList<>();
    private List<Interface> interfaces = new ArrayList<>();
}
