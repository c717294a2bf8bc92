/*
 * Port media keyed by one-letter codes; getById compares codes exactly, treating null as the empty
 * string, so null or unknown codes give an empty Optional.
 */
package com.brarilix.planner.model.base.product;

import com.google.common.base.Strings;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.Getter;

@Getter
public enum PortMedium {
    COPPER("C"),
    FIBER("F");

    private final String id;

    PortMedium(String id) {
        this.id = id;
    }

    public static Optional<PortMedium> getById(String id) {
        return Stream.of(PortMedium.values()).filter(v -> Objects.equals(v.getId(), Strings.nullToEmpty(id)))
                .findFirst();
    }
}
