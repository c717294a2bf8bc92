/*
 * Describes a host network interface: index, name, description, address with prefix length, MAC,
 * and whether it is selected.
 */
package com.brarilix.explorer.controllers.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class NetworkInterfaceDto {

    private Integer index;
    private String name;
    private String description;
    private String ipAddress;
    private Integer prefixLength;
    private String macAddress;
    private Boolean selected;
}
