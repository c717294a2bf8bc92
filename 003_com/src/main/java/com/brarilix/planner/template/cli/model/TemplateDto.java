/*
 * Client view of a CLI template. Only the name is required, and unlike Template it compares all
 * fields through @Data.
 */
package com.brarilix.planner.template.cli.model;

import jakarta.validation.constraints.NotBlank;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TemplateDto {
    private UUID id;
    private TemplateType type;
    @NotBlank
    private String name;
    private String content;
    private String description;
}
