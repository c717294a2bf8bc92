/*
 * Provides the fixed catalogue of topology characteristics and their allowed values, and turns a
 * stored value id into its display text. The catalogue lists every constant of the Characteristic
 * enum with the value list from getValuesByCharacteristic. getStringValue uses that same value
 * list for lookups, so adding a value there also makes it resolvable.
 */
package com.brarilix.planner.services.impl;

import com.brarilix.planner.controllers.model.topology.Characteristic;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto.ValueDto;
import com.brarilix.planner.services.CharacteristicsMgmtService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class CharacteristicsMgmtServiceImpl implements CharacteristicsMgmtService {

    @Override
    public List<CharacteristicDto> getAllCharacteristics() {
        // EnumSet iterates in enum declaration order, so the returned list keeps the order in
        // which the constants are declared.
        return EnumSet.allOf(Characteristic.class).stream()
                .map(this::build)
                .toList();
    }

    private CharacteristicDto build(Characteristic prop) {
        return new CharacteristicDto(prop.getKey(), prop.getType(), prop.getOwner(), getValuesByCharacteristic(prop));
    }

    @Override
    public Collection<ValueDto> getValuesByCharacteristic(Characteristic prop) {
        // The if-chain compares enum constants by identity and fills a fixed, ordered value list
        // for five characteristics; any other characteristic gets an immutable empty list, so
        // callers must not add to the result.
        List<ValueDto> values = new ArrayList<>(20);
        if(prop == Characteristic.FORM_FACTOR) {
            values.add(new ValueDto("rack_mount", "Rack Mount"));
            values.add(new ValueDto("din_rail", "DIN Rail"));
            values.add(new ValueDto("wall_mount", "Wall Mount"));
        } else if(prop == Characteristic.LINK_MEDIUM) {
            values.add(new ValueDto("F", "Fiber"));
            values.add(new ValueDto("C", "Copper"));
        } else if(prop == Characteristic.LINK_SPEED) {
            values.add(new ValueDto("10G", "10 GBit/s"));
            values.add(new ValueDto("2.5G", "2.5 GBit/s"));
            values.add(new ValueDto("1G", "1 GBit/s"));
            values.add(new ValueDto("100M", "100 MBit/s"));
            values.add(new ValueDto("10M", "10 MBit/s"));
        } else if(prop == Characteristic.PORT_TYPE) {
            values.add(new ValueDto("RJ45", "RJ45"));
            values.add(new ValueDto("SFP", "SFP"));
        } else if(prop == Characteristic.PROTECTION_CLASS) {
            values.add(new ValueDto("IP20", "IP20"));
            values.add(new ValueDto("IP30", "IP30"));
            values.add(new ValueDto("IP40", "IP40"));
            values.add(new ValueDto("IP65", "IP65"));
            values.add(new ValueDto("IP67", "IP67"));
        } else {
            values = Collections.emptyList();
        }
        return values;
    }

    @Override
    public Optional<String> getStringValue(Characteristic property, Object valueId) {
        // TEXT and NUMBER values are free-form, so the id itself is the display text: a valueId of
        // 42 gives "42", and null gives an empty Optional.
        if(property.getType() == Characteristic.Type.TEXT || property.getType() == Characteristic.Type.NUMBER) {
            return valueId == null ? Optional.empty() : Optional.ofNullable(Objects.toString(valueId));
        }
        // For list-based characteristics the id must equal a listed id exactly, e.g. LINK_MEDIUM
        // with "F" gives "Fiber"; an unknown id, or an id of a type other than String, gives an
        // empty Optional.
        return getValuesByCharacteristic(property).stream()
                .filter(v -> Objects.equals(v.getId(), valueId)).map(ValueDto::getDisplayName)
                .findFirst();
    }
}
