/*
 * Holds a patch request: the ids of the elements to change and the new field values, keyed by
 * field name.
 */
package com.brarilix.planner.controllers.model.topology;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class PatchDto {
    Collection<UUID> ids;
    Map<String, String> values;
}
