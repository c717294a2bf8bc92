/*
 * Describes a host network interface with index, name, description, address, prefix length, MAC
 * address and selection flag.
 */
package com.brarilix.explorer.model;

import java.net.InetAddress;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NetworkInterface {

    private Integer index;

    private String name;

    private String description;

    private InetAddress ipAddress;

    private Integer prefixLength;

    private String macAddress;

    private Boolean selected;

    /**
     * Equality and hash use only index, name and description, so two instances that differ in
     * address, prefix, MAC or selected still count as equal, for example in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NetworkInterface that = (NetworkInterface) o;
        return Objects.equals(index, that.index) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, name, description);
    }
}
