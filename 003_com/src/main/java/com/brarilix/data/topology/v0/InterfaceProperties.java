package com.brarilix.data.topology.v0;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * maxSpeed is in Mbit/s; module and portNumber name the port as "module/portNumber".
 */
@Data
@NoArgsConstructor
public class InterfaceProperties {
    private Double maxSpeed;
    private Medium medium;
    private Integer module;
    private Integer portNumber;

    /**
     * The medium of a port: "C" copper, "F" fiber.
     */
    public enum Medium {
        COPPER("C"),
        FIBER("F");

        private final String value;

        Medium(String value) {
            this.value = value;
        }

        @JsonValue
        public String value() {
            return value;
        }

        /**
         * Throws IllegalArgumentException for any other value.
         */
        @JsonCreator
        public static Medium fromValue(String value) {
            return Arrays.stream(values())
                    .filter(m -> m.value.equals(value))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(value));
        }
    }
}
