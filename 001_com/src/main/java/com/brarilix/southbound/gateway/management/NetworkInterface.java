package com.brarilix.southbound.gateway.management;

import java.net.InetAddress;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Value object contains information required by the backend to provide a means for the user to select a network
 * interface.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NetworkInterface {
    /**
     * Unset fields stay null; ipAddress and prefixLength remain null when the service finds no
     * accepted address.
     */
    private Integer index;
    private String name;
    private String description;
    private InetAddress ipAddress;
    private Integer prefixLength;
    private String macAddress;

    /**
     * Equals will consider only <br>
     * - index <br>
     * - name <br>
     * - description
     * 
     * @param o other object.
     * @return true if this equals o.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        NetworkInterface that = (NetworkInterface) o;
        // Needs index, name and description non-null on this instance; address fields are ignored,
        // so an address change keeps two snapshots equal.
        return index.equals(that.index) &&
                name.equals(that.name) &&
                description.equals(that.description);
    }

    /**
     * Resulting hash code will depend only on <br>
     * - index <br>
     * - name <br>
     * - description
     * 
     * @return hash code of this.
     */
    @Override
    public int hashCode() {
        // Must use the same fields as equals; Objects.hash accepts nulls.
        return Objects.hash(index, name, description);
    }
}
