/*
 * A template stack holding an id, a name, member device ids, an ordered set of template ids and
 * free-form properties. Equality and hashing use the name alone, so two stacks with the same name
 * are equal even when their ids differ.
 */
package com.brarilix.planner.template.cli.model;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class TemplateStack {

    private UUID id;
    private String name;
    private Set<UUID> members;
    private LinkedHashSet<UUID> templates;
    private Map<String, Object> properties;

    /**
     * Equal only when this name is non-null and matches the other's name; a stack with a null name
     * equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass()
                && this.name != null && this.name.equals(((TemplateStack) o).getName());
    }

    /**
     * Hash of the name, consistent with equals.
     */
    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
