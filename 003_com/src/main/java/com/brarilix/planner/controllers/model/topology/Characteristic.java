/*
 * Enum catalogue of characteristic keys: each constant carries a dotted key string, the kind of
 * value it takes, and the set of owners it applies to. Static helpers filter the constants by
 * owner or find one by key. Two static arrays hold predefined value choices for supply voltage and
 * temperature range. No constant lists `ENDPOINT` as an owner, so owner filters for `ENDPOINT`
 * return empty sets.
 */
package com.brarilix.planner.controllers.model.topology;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum Characteristic {
    TEMPERATURE_UPPER("physical.temperature_range_upper", Type.NUMBER, Set.of(Owner.SWITCH)),
    TEMPERATURE_LOWER("physical.temperature_range_lower", Type.NUMBER, Set.of(Owner.SWITCH)),
    TEMPERATURE_COATING("physical.temperature_range_coating", Type.TEXT, Set.of(Owner.SWITCH)),
    FORM_FACTOR("physical.form_factor", Type.SINGLE_CHOICE, Set.of(Owner.SWITCH)),
    POWER_LOWER("physical.power_supply_lower", Type.NUMBER, Set.of(Owner.SWITCH)),
    POWER_UPPER("physical.power_supply_upper", Type.NUMBER, Set.of(Owner.SWITCH)),
    POWER_TYPE("physical.power_supply_type", Type.TEXT, Set.of(Owner.SWITCH)),
    SPARE_PORTS("physical.spare_ports", Type.NUMBER, Set.of(Owner.SWITCH)),
    PROTECTION_CLASS("physical.protection_class", Type.SINGLE_CHOICE, Set.of(Owner.SWITCH)),
    LINK_MEDIUM("physical.link_medium", Type.SINGLE_CHOICE, Set.of(Owner.CONNECTION)),
    LINK_SPEED("physical.link_speed", Type.SINGLE_CHOICE, Set.of(Owner.CONNECTION)),
    PORT_TYPE("physical.port_type", Type.SINGLE_CHOICE, Set.of(Owner.CONNECTION));
    /**
     * These three fields are assigned only by the constructor.
     */
    private String key;
    private Type type;
    private Set<Owner> owner;

    /**
     * This mixes `ValueRangeDto` and `SingleValueDto` entries, which is why it is typed as the
     * base `ValueDto` array.
     */
    public static final CharacteristicDto.ValueDto[] supplyVoltageValues = new CharacteristicDto.ValueDto[]{
            new CharacteristicDto.ValueRangeDto("V1", "VDC", 12L, 48L),
            new CharacteristicDto.ValueRangeDto("V2", "VDC", 60L, 250L),
            new CharacteristicDto.ValueRangeDto("V3", "VAC", 18L, 30L),
            new CharacteristicDto.SingleValueDto("V4", "230", "VAC"),
            new CharacteristicDto.SingleValueDto("V5", "110", "VAC")
    };

    /**
     * All entries are ranges in °C. The last three take two extra string arguments that the first
     * two do not.
     */
    public static final CharacteristicDto.ValueRangeDto[] temperatureRangeValues = new CharacteristicDto.ValueRangeDto[]{
            new CharacteristicDto.ValueRangeDto("S", "°C", 0L, 60L),
            new CharacteristicDto.ValueRangeDto("T", "°C", -40L, 70L),
            new CharacteristicDto.ValueRangeDto("C", "°C", 0L, 60L, "Conformal Coating", "CC"),
            new CharacteristicDto.ValueRangeDto("E", "°C", -40L, 70L, "Conformal Coating", "CC"),
            new CharacteristicDto.ValueRangeDto("G", "°C", -40L, 70L, "Conformal Coating, glued", "CCG")
    };

    Characteristic(String key, Type type, Set<Owner> owner) {
        this.key = key;
        this.type = type;
        this.owner = owner;
    }

    public String getKey() {
        return key;
    }

    public Type getType() {
        return type;
    }

    public Set<Owner> getOwner() {
        return owner;
    }

    /**
     * This returns the set produced by `toSet`, while the key helpers below return unmodifiable
     * sets. `getCharacteristicsByOwner` applies the same filter.
     */
    public static Set<Characteristic> getByOwner(Owner owner) {
        return Stream.of(Characteristic.values())
                .filter(c -> c.getOwner().contains(owner))
                .collect(Collectors.toSet());
    }

    /**
     * For example, `CONNECTION` yields the three keys `physical.link_medium`,
     * `physical.link_speed` and `physical.port_type`.
     */
    public static Set<String> getKeysByOwner(Owner owner) {
        return Stream.of(Characteristic.values())
                .filter(c -> c.getOwner().contains(owner))
                .map(Characteristic::getKey)
                .collect(Collectors.toUnmodifiableSet());
    }

    public static Set<String> getKeys() {
        return Stream.of(Characteristic.values())
                .map(Characteristic::getKey)
                .collect(Collectors.toUnmodifiableSet());
    }

    public static Set<Characteristic> getCharacteristicsByOwner(Owner owner) {
        return Stream.of(Characteristic.values())
                .filter(c -> c.getOwner().contains(owner))
                .collect(Collectors.toSet());
    }

    /**
     * This is a linear scan with exact string equality. Every constant has a non-null key, so a
     * null or unknown key gives an empty Optional.
     */
    public static Optional<Characteristic> getByKey(String key) {
        return Stream.of(Characteristic.values())
                .filter(c -> Objects.equals(c.getKey(), key))
                .findFirst();
    }

    public enum Type {
        SINGLE_CHOICE,
        MULTIPLE_CHOICE,
        TEXT,
        NUMBER
    }

    public enum Owner {
        SWITCH, ENDPOINT, CONNECTION
    }
}
