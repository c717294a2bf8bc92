package com.brarilix.planner.template.cli.model;

import java.util.Objects;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class Template {

    private UUID id;
    private TemplateType type;
    private String name;
    private String content;
    private String description;

    /**
     * Templates are equal when names match, whatever their ids; a template with a null name equals
     * nothing. The service relies on this for unique names.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass()
                && this.name != null && this.name.equals(((Template) o).getName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
