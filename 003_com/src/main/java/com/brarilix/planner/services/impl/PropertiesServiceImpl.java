/*
 * Keeps a per-node map of named properties keyed by node UUID, stored in concurrent maps. Values
 * passed in are filtered of nulls, since ConcurrentHashMap rejects null values. Reads return
 * copies or read-only views rather than the stored maps, and prototype scope gives each injection
 * point its own store.
 */
package com.brarilix.planner.services.impl;

import com.google.common.collect.Maps;
import com.brarilix.planner.services.PropertiesService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class PropertiesServiceImpl implements PropertiesService {
	
	Map<UUID,Map<String,Object>> properties = new ConcurrentHashMap<>();

	@Override
	public Map<String,Object> getProperties(UUID nodeId) {
		if (nodeId == null) {
			return Collections.emptyMap();
		}
		
		// An unknown id gets an empty entry stored as a side effect; the caller receives a copy.
		return new ConcurrentHashMap<>(properties.computeIfAbsent(nodeId, k -> new ConcurrentHashMap<>()));
	}
	
	@Override
	public Map<String,Object> setProperties(UUID nodeId, Map<String,Object> props) {
		Objects.requireNonNull(nodeId);
		ConcurrentHashMap<String,Object> entry;
		if (props == null) {
			entry = new ConcurrentHashMap<>();
		} else {
			entry = new ConcurrentHashMap<>(Maps.filterValues(props,Objects::nonNull));
		}
		
		properties.put(nodeId, entry);
		return new HashMap<>(entry);
	}
	
	@Override
	public boolean deleteProperties(UUID nodeId) {
		Objects.requireNonNull(nodeId);
		return properties.remove(nodeId) != null;
	}

	@Override
	public Set<UUID> deleteProperties(Collection<UUID> nodeIds) {
		Objects.requireNonNull(nodeIds);
		properties.keySet().removeAll(nodeIds);
		// Returns a copy of the requested ids whether or not they were stored.
		return new HashSet<>(nodeIds);
	}

	@Override
	public Map<String,Object> updateProperties(UUID nodeId, Map<String,Object> props) {
		// A null value in props removes that key from an existing entry: putAll writes it into a
		// HashMap, which allows nulls, and the filter then drops it. Example: stored {a=1, b=2}
		// updated with {b=null, c=3} becomes {a=1, c=3}.
		Map<String,Object> entry = properties.get(nodeId);
		if (entry == null) {
			entry = new ConcurrentHashMap<>(Maps.filterValues(props, Objects::nonNull));
		} else {
			entry = new HashMap<>(entry);
			entry.putAll(props);
			entry = new ConcurrentHashMap<>(Maps.filterValues(entry,Objects::nonNull));
		}
		properties.put(nodeId, entry);
		return new HashMap<>(Maps.filterValues(entry, Objects::nonNull));
	}

	@Override
	public void clear() {
		properties = new ConcurrentHashMap<>();
	}

	@Override
	public void set(Map<UUID, Map<String, Object>> props) {
		// Copies only the outer map; the inner maps passed in are stored as they are.
		properties = new ConcurrentHashMap<>(props);
	}

	@Override
	public Map<UUID, Map<String, Object>> get() {
		// Returns a read-only view over the live store, so later changes show through it.
		return Collections.unmodifiableMap(Maps.transformValues(properties, Collections::unmodifiableMap));
	}

}
