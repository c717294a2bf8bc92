/*
 * Maps one GRS product variant's chosen options into temperature, power-supply and port
 * characteristics, and takes the protection class and mounting from GrsLayer. Temperature and
 * power supply are looked up by option name, while ports are read by numeric option id. Each
 * method matches the chosen id against a fixed static list or derives port speeds and types from
 * the choices. The class keeps no mutable state of its own, so the methods can be called in any
 * order.
 */
package com.brarilix.planner.model.base.product.grs;

import com.google.common.base.Strings;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto;
import com.brarilix.planner.model.base.product.PortSpeed;
import com.brarilix.planner.model.base.product.PortType;
import com.brarilix.planner.model.base.product.ProductPortData;
import com.brarilix.planner.services.CharacteristicsMgmtService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class Grs105Layer extends GrsLayer {

    /**
     * The temperature and first power-supply keys are also handed to the parent constructor; the
     * second slot key is read only here.
     */
    private static final String GRS_TEMPERATURE_KEY = "Operating Temperature range";
    private static final String GRS_POWER_SUPPLY_KEY = "Power supply Unit slot 1";
    /**
     * Numeric option ids read by mapPorts: 4 holds the data-rate choice and 6 the choice that sets
     * the second port group's type.
     */
    private static final int GRS_DATA_RATE = 4;
    private static final int GRS_PORT_GROUP_2 = 6;
    private static final String GRS_POWER_SUPPLY_KEY_2 = "Power supply Unit slot 2";

    /**
     * Power-supply entries a slot's id can match; an id not in this list yields nothing for that
     * slot.
     */
    private static final List<CharacteristicDto.ValueRangeDto> grsPowerSupplyOptions = Arrays.asList(
            new CharacteristicDto.ValueRangeDto("L", "VDC", 24L, 48L),
            new CharacteristicDto.ValueRangeDto("M", "VDC", 110L, 250L),
            new CharacteristicDto.ValueRangeDto("G", "VAC", 110L, 240L));

    private static final List<CharacteristicDto.ValueRangeDto> grsTemperatureRangeOptions = Arrays.asList(
            new CharacteristicDto.ValueRangeDto("C", "°C", -10L, 60L, "Conformal Coating",
                    "CC"),
            new CharacteristicDto.ValueRangeDto("S", "°C", -10L, 60L));

    /**
     * Module number and the port counts of the three groups, which also fix where each group's
     * numbering starts.
     */
    private static final int MODULE = 1;
    private static final int PORT_GROUP_1 = 6;
    private static final int PORT_GROUP_2 = 8;
    private static final int PORT_GROUP_3 = 16;

    public Grs105Layer(CharacteristicsMgmtService characteristicsMgmtService) {
        super(GRS_TEMPERATURE_KEY, GRS_POWER_SUPPLY_KEY, characteristicsMgmtService);
    }

    @Override
    public Optional<Set<CharacteristicDto.ValueDto>> mapTemperature(Map<String, String> options) {
        // An absent or empty choice gives an empty Optional, while an id other than C or S gives a
        // present but empty set, so callers can tell "not chosen" from "not matched".
        var temperatureRange = getChoiceId(options, GRS_TEMPERATURE_KEY);
        return Strings.isNullOrEmpty(temperatureRange)
                ? Optional.empty()
                : Optional.of(grsTemperatureRangeOptions.stream()
                        .filter(value -> value.getId().equals(temperatureRange)).findFirst()
                        .stream().collect(Collectors.toSet()));
    }

    @Override
    public Optional<Set<CharacteristicDto.ValueDto>> mapPowerSupply(Map<String, String> options) {

        // Both slots are read; a slot with no choice is skipped by the filter below.
        var powerSupplyRange1 = getChoiceId(options, GRS_POWER_SUPPLY_KEY);
        var powerSupplyRange2 = getChoiceId(options, GRS_POWER_SUPPLY_KEY_2);

        // The result is always present, possibly as an empty set. Both slots naming the same id,
        // for example L and L, resolve to the same static instance, so the set holds one entry.
        return Optional.of(Arrays.asList(powerSupplyRange1, powerSupplyRange2)).map(range -> range.stream()
                .filter(filter -> !Strings.isNullOrEmpty(filter))
                .flatMap(filter -> grsPowerSupplyOptions.stream()
                        .filter(option -> option.getId().equals(filter)))
                .collect(Collectors.toSet()));
    }

    @Override
    public List<ProductPortData> mapPorts(Map<Integer, String> optionsById) {

        var portDetails = new ArrayList<ProductPortData>();

        // Missing choices fall back to an empty string, which selects the speeds used for any
        // value other than "5" and gives group two no port type.
        var dataRate = getChoiceById(optionsById, GRS_DATA_RATE).orElse("");
        var portGroup2 = getChoiceById(optionsById, GRS_PORT_GROUP_2).orElse("");

        // getAndAdd returns the current start and then advances by the group size, so the groups
        // start at 0, 6 and 14 and cover 30 ports; reordering the three adds would change every
        // start index.
        AtomicInteger seq = new AtomicInteger(0);
        portDetails
                .add(createPortObject(
                        dataRate.equals("5") ? PortSpeed.SPEED_2500M
                                : PortSpeed.SPEED_10G, PortType.SFP.getSupportMedium(),
                        PortType.SFP, seq.getAndAdd(PORT_GROUP_1), PORT_GROUP_1, MODULE));

        // An unrecognised choice gives null, which is passed on as both port type and medium
        // instead of failing.
        var p2 = mapPortGroup(portGroup2);
        portDetails
                .add(createPortObject(
                        dataRate.equals("5") ? PortSpeed.SPEED_1000M
                                : PortSpeed.SPEED_2500M,
                        p2 == null ? null : p2.getSupportMedium(), p2,
                        seq.getAndAdd(PORT_GROUP_2), PORT_GROUP_2, MODULE));

        portDetails.add(
                createPortObject(PortSpeed.SPEED_1000M, PortType.RJ45.getSupportMedium(),
                        PortType.RJ45,
                        seq.getAndAdd(PORT_GROUP_3), PORT_GROUP_3, MODULE));
        return portDetails;
    }

    /**
     * Only the last character decides: a value ending in F maps to SFP, one ending in T to RJ45,
     * and anything else, including the empty string, to null.
     */
    private PortType mapPortGroup(String portGroup) {
        if (portGroup.endsWith("F")) {
            return PortType.SFP;
        } else if (portGroup.endsWith("T")) {
            return PortType.RJ45;
        }
        return null;
    }
}
