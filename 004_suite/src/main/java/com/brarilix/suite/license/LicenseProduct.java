/*
 * Describes one licensed product per eid with its display name and expiry; identity rests only on
 * eId, so changing name or expiry does not affect equality or hashing.
 */
package com.brarilix.suite.license;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@Setter
@ToString
public class LicenseProduct {
    private String eId;
    private String name;
    private long expiryDate;

    public int hashCode() {
        return eId == null ? super.hashCode() : eId.hashCode();
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        LicenseProduct part = (LicenseProduct) o;
        return Objects.equals(eId, part.eId);
    }

}
