/*
 * Models a named device group with descriptive fields, a set of member device ids and a free-form
 * characteristic map. The named constructor and setDevices copy the given ids into a fresh
 * concurrent set. addMissingCharacteristics fills six flattened power and temperature keys.
 * importOldValues runs it and then expands legacy combined power supply and temperature entries
 * into those keys. Equality and hashing come from BaseId.
 */
package com.brarilix.planner.model.base.topology;

import com.google.common.collect.Sets;
import com.brarilix.planner.controllers.model.topology.Characteristic;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto;
import com.brarilix.planner.model.base.BaseId;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
public class Group extends BaseId {

    public Group(String name) {
        this.name = name;
    }

    public Group(String name, Set<UUID> devices) {
        this.name = name;
        this.devices = Sets.newConcurrentHashSet(devices);
    }

    /**
     * Returns false when the id is already a member.
     */
    public boolean addToGroup(UUID id) {
        return devices.add(id);
    }

    /**
     * Returns false when the id was not a member.
     */
    public boolean removeFromGroup(UUID id) {
        return devices.remove(id);
    }

    public void setDevices(Set<UUID> devices) {
        this.devices = Sets.newConcurrentHashSet(devices);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private String description;

    @Getter
    @Setter
    private UUID image;

    /**
     * The getter exposes the live set, and the all-args constructor stores its argument without
     * copying it.
     */
    @Getter
    private Set<UUID> devices = Sets.newConcurrentHashSet();

    @Getter
    @Setter
    private Map<String, Object> characteristic = new LinkedHashMap<>();

    /**
     * Only absent keys get an empty string; a key that is present keeps its value, even null. The
     * characteristic map must not be null.
     */
    public static void addMissingCharacteristics(Group group) {
        final var keys = group.characteristic.keySet();
        if (!keys.contains("physical.power_supply_lower")) {
            group.characteristic.put("physical.power_supply_lower", "");
        }
        if (!keys.contains("physical.power_supply_upper")) {
            group.characteristic.put("physical.power_supply_upper", "");
        }
        if (!keys.contains("physical.power_supply_type")) {
            group.characteristic.put("physical.power_supply_type", "");
        }
        if (!keys.contains("physical.temperature_range_lower")) {
            group.characteristic.put("physical.temperature_range_lower", "");
        }
        if (!keys.contains("physical.temperature_range_upper")) {
            group.characteristic.put("physical.temperature_range_upper", "");
        }
        if (!keys.contains("physical.temperature_range_coating")) {
            group.characteristic.put("physical.temperature_range_coating", "");
        }
    }

    /**
     * Works on the argument, not on this instance, and returns that same group; legacy keys stay
     * beside the expanded ones.
     */
    public Group importOldValues(Group group) {
        if (group.characteristic == null) {
            return group;
        }
        // The temperature keys exist before iteration, so the puts inside forEach replace values
        // instead of adding keys to the map being walked.
        addMissingCharacteristics(group);
        final var keys = group.characteristic.keySet();
        keys.forEach(key -> {
            if ("physical.power_supply".equals(key)) {
                // The cast throws ClassCastException for a non-string value; the first entry whose
                // id matches wins.
                final var powerSupply = (String) group.characteristic.get(key);
                final var voltage = Arrays.stream(Characteristic.supplyVoltageValues)
                                          .filter(v -> v.getId().equals(powerSupply))
                                          .findFirst();
                voltage.ifPresent(v -> {
                    // A range fills lower, upper and type from min, max and unit; a single value v
                    // with unit u gives lower v, upper v and type u.
                    if (v instanceof CharacteristicDto.ValueRangeDto range) {
                        group.characteristic.put(Characteristic.POWER_LOWER.getKey(), range.getMin());
                        group.characteristic.put(Characteristic.POWER_UPPER.getKey(), range.getMax());
                        group.characteristic.put(Characteristic.POWER_TYPE.getKey(), range.getUnit());
                    } else if (v instanceof CharacteristicDto.SingleValueDto singleValueDto) {
                        group.characteristic.put(Characteristic.POWER_LOWER.getKey(), singleValueDto.getValue());
                        group.characteristic.put(Characteristic.POWER_UPPER.getKey(), singleValueDto.getValue());
                        group.characteristic.put(Characteristic.POWER_TYPE.getKey(), singleValueDto.getUnit());
                    }
                });
            } else if ("physical.temperature_range".equals(key)) {
                final var temperatureRange = (String) group.characteristic.get("physical.temperature_range");
                // A null value matches no id, so after the print nothing is written.
                if (temperatureRange == null) {
                    System.out.println("Null!");
                }
                final var temperature = Arrays.stream(Characteristic.temperatureRangeValues)
                                              .filter(v -> v.getId().equals(temperatureRange))
                                              .findFirst();
                // Only range entries are expanded; other matches leave the temperature keys
                // unchanged.
                temperature.ifPresent(v -> {
                    if (v instanceof CharacteristicDto.ValueRangeDto range) {
                        group.characteristic.put("physical.temperature_range_lower", range.getMin());
                        group.characteristic.put("physical.temperature_range_upper", range.getMax());
                        group.characteristic.put("physical.temperature_range_coating", range.getDescriptionShort());
                    }
                });
            }
        });
        return group;
    }
}
