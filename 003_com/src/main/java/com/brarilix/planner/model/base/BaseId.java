package com.brarilix.planner.model.base;

import java.util.Objects;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Common root of everything with an id. A new instance gets a random id; equality and hash rest on
 * the id alone.
 */
@Getter
@Setter
public abstract class BaseId {

    protected UUID id;

    protected BaseId() {
        this(UUID.randomUUID());
    }

    protected BaseId(UUID id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(id, ((BaseId) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
