/*
 * Pairs a backend module with a count; equality and hash use only the module, so a Set holds one
 * limit per module and ignores the count.
 */
package com.brarilix.suite.license;

import com.brarilix.suite.BrarilixBackendModule;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@Setter
@ToString
public class Limitation {

    private BrarilixBackendModule feature;
    private Integer count;

    public int hashCode() {
        return feature.name().hashCode();
    }

    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && feature != null &&
                feature.name().equals(((Limitation)o).feature.name());
    }

}
