package com.brarilix.planner.template.cli.model;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Custom CLI of one device; id is the device id.
 */
@Data
@NoArgsConstructor
public class CliDetailDto {
    private UUID id;
    private String content;
    private TemplateType type;
}
