/*
 * Declares storage of property maps keyed by object UUID, with per-object and whole-store
 * operations.
 */
package com.brarilix.planner.services;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface PropertiesService {
    Map<String, Object> getProperties(UUID objectId);

    Map<String, Object> setProperties(UUID objectId, Map<String, Object> properties);

    boolean deleteProperties(UUID objectId);

    /**
     * Bulk overload returns a Set of UUIDs, while the single-id overload returns only a boolean.
     */
    Set<UUID> deleteProperties(Collection<UUID> topologyObjectIds);

    Map<String, Object> updateProperties(UUID objectId, Map<String, Object> properties);

    /**
     * Whole-store operations follow: clear, get and set over every object's map.
     */
    void clear();

    Map<UUID, Map<String, Object>> get();

    void set(Map<UUID, Map<String, Object>> data);
}
