/*
 * A topology group that holds its devices by id. It has an optional image and separate free-form
 * maps for characteristic values and properties.
 */
package com.brarilix.planner.controllers.model.topology;

import java.util.Collection;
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
public class GroupDto {
    private UUID id;
    private String name;
    private String description;
    private UUID image;
    private Collection<UUID> devices;
    private Map<String, Object> characteristic;
    private Map<String, Object> properties;
}
