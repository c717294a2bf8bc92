/*
 * Pairs an element id with its free-form property map, built through the Lombok builder or the
 * constructors.
 */
package com.brarilix.planner.controllers.model.topology;

import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PropertiesDto {
    private UUID id;
    private Map<String, Object> properties;
}
