package com.brarilix.planner.template.cli.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A template type: id is the constant's name, displayName its label.
 */
@Data
@NoArgsConstructor
public class TemplateTypeDto {
    private String id;
    private String displayName;
}
