/*
 * Port speeds with a text id and a speedIndex rising from 1 for 10M to 5 for 10G; getById matches
 * the id exactly and case-sensitively, so "1g", null or unknown ids give empty.
 */
package com.brarilix.planner.model.base.product;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.Getter;

@Getter
public enum PortSpeed {
    SPEED_10M("10M", 1),
    SPEED_100M("100M", 2),
    SPEED_1000M("1G", 3),
    SPEED_2500M("2.5G", 4),
    SPEED_10G("10G", 5);

    private final String id;
    private final Integer speedIndex;

    PortSpeed(String id, Integer speedIndex) {
        this.id = id;
        this.speedIndex = speedIndex;
    }

    public static Optional<PortSpeed> getById(String id) {
        return Stream.of(PortSpeed.values()).filter(v -> Objects.equals(v.id, id)).findFirst();
    }

}
