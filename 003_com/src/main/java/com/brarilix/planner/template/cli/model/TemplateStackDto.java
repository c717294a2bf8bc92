package com.brarilix.planner.template.cli.model;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named, ordered stack of templates and the devices it applies to.
 */
@Data
@NoArgsConstructor
public class TemplateStackDto {
    private UUID id;
    private String name;
    private Set<UUID> members;
    private LinkedHashSet<UUID> templates;
    private Map<String, Object> properties;
}
