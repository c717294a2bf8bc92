package com.brarilix.planner.controllers.model.project;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The configuration of one device: its commands as text in content.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigurationDto {
    private UUID id;
    private String name;
    private String deviceName;
    private String ipV4Address;
    private String content;
}
