/*
 * Lists the selectable reconfiguration intervals, each with a value and a display text.
 */
package com.brarilix.planner.model.base.redundancy;

import java.util.stream.Stream;

import lombok.Getter;

@Getter
public enum ReconfigInterval {
    TEN_MS("10ms"),
    THIRTY_MS("30ms"),
    TWO_HUNDRED_MS("200ms", "200ms (recommended)"),
    FIVE_HUNDRED_MS("500ms");

    private final String value;
    private final String text;

    /**
     * Used where the label differs from the value, as for 200ms.
     */
    ReconfigInterval(String value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * The label is the value itself.
     */
    ReconfigInterval(String value) {
        this.value = value;
        this.text = value;
    }

    /**
     * Returns the same field as getValue.
     */
    public String getInterval() {
        return value;
    }

    public static Stream<ReconfigInterval> stream() {
        return Stream.of(ReconfigInterval.values());
    }
}
