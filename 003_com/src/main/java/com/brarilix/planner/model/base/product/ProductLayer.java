package com.brarilix.planner.model.base.product;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Strings;
import com.brarilix.planner.controllers.model.topology.Characteristic;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto.ValueDto;
import com.brarilix.planner.services.CharacteristicsMgmtService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Customizable layer for mapping product characteristics
 */
@Component
@NoArgsConstructor
@Data
public class ProductLayer {
    public static final String PHYSICAL_TEMPERATURE_RANGE = "physical.temperature_range";
    public static final String PHYSICAL_POWER_SUPPLY = "physical.power_supply";
    public static final String PHYSICAL_PROTECTION_CLASS = "physical.protection_class";
    // temperature range mapping
    private String temperatureKey;
    // protection class mapping
    private String protectionClassKey;
    // mounting key
    private String mountingKey;
    // power supply
    private String powerKey;
    /**
     * Kept out of JSON so the service is not serialized along with the mapping keys.
     */
    @JsonIgnore
    CharacteristicsMgmtService characteristicsMgmtService;

    /**
     * Pattern for splitting choices in form "idx - text"
     */
    private static final Pattern CHOICE_PATTERN = Pattern.compile("\\s*-{1,2}\\s*");
    public ProductLayer(String temperatureKey, String protectionClassKey, String mountingKey, String powerKey, CharacteristicsMgmtService characteristicsMgmtService) {
        this.temperatureKey = temperatureKey;
        this.protectionClassKey = protectionClassKey;
        this.mountingKey = mountingKey;
        this.powerKey = powerKey;
        this.characteristicsMgmtService = characteristicsMgmtService;
    }

    /**
     * Create characteristic map from map of options
     */
    public Map<String, Set<CharacteristicDto.ValueDto>> createCharacteristicObject(final Map<String, String> options) {
        // Temperature, power supply and mounting always give a set, possibly empty. Only
        // protection class can store null, when its option text is missing.
        Map<String, Set<CharacteristicDto.ValueDto>> characteristic = new HashMap<>();
        characteristic.put(PHYSICAL_TEMPERATURE_RANGE, mapTemperature(options).orElse(null));
        characteristic.put(PHYSICAL_POWER_SUPPLY, mapPowerSupply(options).orElse(null));
        characteristic.put(Characteristic.PROTECTION_CLASS.getKey(), mapProtectionClass(options).orElse(null));
        characteristic.put(Characteristic.FORM_FACTOR.getKey(), mapMounting(options).orElse(null));
        return characteristic;
    }

    /**
     * Returns the text part of a choice option
     * @param options Options to lookup
     * @param key Option key
     * @return Returns text or null if anything is missing
     */
    public String getChoiceNameText(final Map<String,String> options, final String key) {
        if (options.keySet().contains(key)) {
            String choiceValue = options.get(key);
            // The separator is one or two hyphens with surrounding whitespace, so "3 - Wall" gives
            // "Wall". A hyphen inside the text also splits, so only the segment up to it is
            // returned.
            String [] parts = CHOICE_PATTERN.split(choiceValue);
            if (parts.length>=2) {
                return  parts[1];
            }
        }
        return null;
    }

    /**
     * Splits choice option into list of texts
     * @param options Options to lookup
     * @param key Option key
     * @return Returns list of parts or empty list if anything is missing
     */
    public List<String> getChoice(final Map<String,String> options, final String key) {
        // When matched, this returns the id followed by every text segment, as an unmodifiable
        // list. Otherwise it returns a new mutable empty list.
        if (options.keySet().contains(key)) {
            String choiceValue = options.get(key);
            String [] parts = CHOICE_PATTERN.split(choiceValue);
            if (parts.length>=2) {
                return Arrays.stream(parts).toList();
            }
        }
        return new ArrayList<>();
    }
    /**
     * Returns the id part of a choice option
     * @param options Options to lookup
     * @param key Option key
     * @return Returns id or null if anything is missing
     */
    public String getChoiceId(final Map<String,String> options, final String key) {
        if (options.keySet().contains(key)) {
            String choiceValue = options.get(key);
            String [] parts = CHOICE_PATTERN.split(choiceValue);
            // A value without a separator, such as "3", has one part and yields null.
            if (parts.length>=2) {
                return  parts[0];
            }
        }
        return null;
    }

    /**
     * Lookup choice map using key and returns option
     * @param options Option map
     * @param key Key
     * @return Option value
     */
    public Optional<String> getChoiceById(Map<Integer, String> options, Integer key) {
        return Optional.ofNullable( options.get(key) );
    }

    /**
     * Maps {@link ValueDto} using id or display name
     * @param characteristic Characteristic
     * @param choiceValue Id or display name
     * @return Set with the matching ValueDto
     */
    public Optional<Set<ValueDto>> mapCharacteristic(final Characteristic characteristic, String choiceValue) {
        // The result Optional is always present and holds zero or one value. The first value whose
        // id or display name equals choiceValue wins.
        return Optional.of(getCharacteristicList(characteristic).stream()
                .filter(value -> value.getId().equals(choiceValue)||value.getDisplayName().equals(choiceValue))
                .findFirst()
                .stream()
                .collect(Collectors.toSet()));
    }


    /**
     * Maps {@link ValueDto} using id
     * @param choiceValue Id
     * @return Matching ValueDto
     */
    public Optional<ValueDto> mapPortType(String choiceValue) {
        return getCharacteristicList(Characteristic.PORT_TYPE).stream()
          .filter(value->value.getId().equals(choiceValue)).findFirst();
    }

    /**
     * Tries to map temperature choice key into corresponding {@link ValueDto}
     * @return Optional set which contains proper value dto
     */
    public Optional<Set<ValueDto>> mapTemperature(final Map<String,String> options) {
        // The id part is matched against the static temperature values, not the service. A missing
        // option gives a null id and therefore an empty set.
        String temperatureRange = getChoiceId(options, temperatureKey);
        return Optional.of(
                Arrays.stream(Characteristic.temperatureRangeValues)
                .filter(v->v.getId().equals(temperatureRange))
                .collect(Collectors.toSet())
        );
    }

    /**
     * Tries to map protection choice key into corresponding {@link ValueDto}
     * @return Optional set which contains proper value dto
     */
    public Optional<Set<ValueDto>> mapProtectionClass(final Map<String,String> options) {
        String protectionClassValue = getChoiceNameText(options, protectionClassKey);
        // Protection class alone returns an empty Optional when the text is missing or empty.
        return Strings.isNullOrEmpty(protectionClassValue)
          ? Optional.empty()
          : mapCharacteristic(Characteristic.PROTECTION_CLASS, protectionClassValue);
    }

    /**
     * Tries to map power supply choice key into corresponding {@link ValueDto}
     * @return Optional set which contains proper value dto
     */
    public Optional<Set<ValueDto>> mapPowerSupply(final Map<String,String> options) {
        // The text part after the separator, not the id part, is compared with the supply-voltage
        // value ids.
        String powerSupplyValue = getChoiceNameText(options, powerKey);
        return Optional.of(
                Arrays.stream(Characteristic.supplyVoltageValues)
                .filter(v->v.getId().equals(powerSupplyValue))
                .collect(Collectors.toSet())
        );
    }
    /**
     * Tries to map mounting choice key into corresponding {@link ValueDto}
     * @return Optional set which contains proper value dto
     */
    public Optional<Set<ValueDto>> mapMounting(final Map<String,String> options) {
        // The configured mountingKey itself is matched against form-factor ids and display names;
        // options is not read.
        return mapCharacteristic(Characteristic.FORM_FACTOR, mountingKey);
    }

    /**
     * Maps product ports
     * @see Characteristic
     * @return List of ProductPortData
     */
    public List<ProductPortData> mapPorts(final Map<Integer, String> optionsById) {
        return new ArrayList<>();
    }

    /**
     * Provides list of value dto object for corresponding characteristic
     * @param characteristic Characteristic
     * @return List of values
     */
    public Collection<ValueDto> getCharacteristicList(Characteristic characteristic) {
        return characteristicsMgmtService.getValuesByCharacteristic(characteristic);
    }

    /**
     * Creates ProductPort data
     */
    public ProductPortData createPortObject(PortSpeed linkSpeed, Set<PortMedium> linkMedium, PortType portType, int seq, int usedPortCount, int module) {
        // seq is the number of ports already placed in the module, so ports are numbered from
        // seq+1. For example, seq 8 and usedPortCount 4 give range 9..12 with count 4. A
        // usedPortCount of 0 gives end below start, and the group then contributes no port ids in
        // Product.
        return ProductPortData.builder()
                .linkSpeed(linkSpeed)
                .linkMedium(linkMedium)
                .portType(portType)
                .portRange(ProductPortData.Range.builder()
                        .start(seq+1)
                        .end(seq+usedPortCount)
                        .count(usedPortCount)
                        .module(module)
                        .build())
                .build();
    }

}
