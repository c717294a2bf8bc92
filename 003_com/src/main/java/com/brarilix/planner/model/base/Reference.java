package com.brarilix.planner.model.base;

/**
 * A mutable holder for one value, which may be null.
 */
public class Reference<T> {

    private T value;

    public Reference(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
