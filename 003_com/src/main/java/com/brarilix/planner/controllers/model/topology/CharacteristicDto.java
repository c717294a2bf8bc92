package com.brarilix.planner.controllers.model.topology;

import java.util.Collection;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Definition of one characteristic: its key, value type, owners and the values it may take.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class CharacteristicDto {
    private String key;
    private Characteristic.Type type;
    private Set<Characteristic.Owner> owner;
    private Collection<ValueDto> values;

    @Getter
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class ValueDto {
        private String id;
        private String displayName;
    }

    /**
     * A value spanning min to max in a unit, e.g. 12 to 48 VDC; its display name is built from
     * these.
     */
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    public static class ValueRangeDto extends ValueDto {
        private final String unit;
        private final Number min;
        private final Number max;
        private final String description;
        private final String descriptionShort;

        public ValueRangeDto(String id, String unit, Number min, Number max) {
            this(id, unit, min, max, null, null);
        }

        public ValueRangeDto(String id, String unit, Number min, Number max, String description, String descriptionShort) {
            super(id, "%s - %s %s".formatted(min, max, unit));
            this.unit = unit;
            this.min = min;
            this.max = max;
            this.description = description;
            this.descriptionShort = descriptionShort;
        }
    }

    /**
     * A single value in a unit, e.g. 230 VAC.
     */
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    public static class SingleValueDto extends ValueDto {
        private final String value;
        private final String unit;

        public SingleValueDto(String id, String value, String unit) {
            super(id, "%s %s".formatted(value, unit));
            this.value = value;
            this.unit = unit;
        }
    }
}
