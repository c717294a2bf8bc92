package com.brarilix.planner.model.base;

import java.util.UUID;

import lombok.Getter;

/**
 * One finding of a check: a message key, the value it concerns and a readable message.
 */
@Getter
public class Validation {

    private final String key;
    private final Object value;
    private final String message;

    public Validation(String key, Object value, String message) {
        this.key = key;
        this.value = value;
        this.message = message;
    }

    public static Validation create(Object value, String key) {
        return new Validation(key, value, null);
    }

    public static Validation create(Object value, String key, String message) {
        return new Validation(key, value, message);
    }

    public record IdName(UUID id, String name) {
    }

    public record ExpectedValue(Object context, Object expected, Object actual) {
    }
}
