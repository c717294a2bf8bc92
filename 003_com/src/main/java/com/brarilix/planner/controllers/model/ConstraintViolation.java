/*
 * Unchecked validation failure that carries the rejected value and a key alongside its message,
 * and in some forms also names the bean and field that failed. Because it extends
 * IllegalArgumentException, it can be thrown wherever an argument check fails. A handler can then
 * read the key, value, bean and field back to build a response.
 */
package com.brarilix.planner.controllers.model;

import java.util.function.Supplier;

public class ConstraintViolation extends IllegalArgumentException {
    private final Object bean;
    private final String field;
    private final Object value;
    private final String key;

    /**
     * Stores an empty key rather than null, so getKey never returns null for an exception built
     * this way.
     */
    @SuppressWarnings({"unused"})
    public ConstraintViolation(Object bean, String field, Object value, String message) {
        super(message);
        this.bean = bean;
        this.field = field;
        this.value = value;
        this.key = "";
    }

    public ConstraintViolation(Object bean, String field, Object value, String key, String message) {
        super(message);
        this.bean = bean;
        this.field = field;
        this.value = value;
        this.key = key;
    }

    @SuppressWarnings("unused")
    public ConstraintViolation(Object value, String key, String message) {
        super(message);
        this.value = value;
        this.key = key;
        this.bean = null;
        this.field = null;
    }

    /**
     * Calls the supplier once, during construction, to fill the message. As in the three-argument
     * form, bean and field stay null.
     */
    public ConstraintViolation(Object value, String key, Supplier<String> message) {
        super(message.get());
        this.value = value;
        this.key = key;
        this.bean = null;
        this.field = null;
    }

    @SuppressWarnings({"unused"})
    public Object getBean() {
        return bean;
    }

    @SuppressWarnings({"unused"})
    public String getField() {
        return field;
    }

    @SuppressWarnings({"unused", "java:S4684"})
    public Object getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
