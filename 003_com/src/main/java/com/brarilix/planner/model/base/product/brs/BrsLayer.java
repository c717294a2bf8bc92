/*
 * Maps the option choices of one product family onto the shared characteristics of ProductLayer.
 * The constructor hands the four option keys to the superclass, and mapProtectionClass and
 * mapPowerSupply read a choice by key and turn it into characteristic values. mapPorts reads
 * choices by numeric option id and combines the 100M and 1G port counts with the SFP uplink count
 * from getSfpPortCount. It then splits them into ordered ProductPortData groups on module 1.
 */
package com.brarilix.planner.model.base.product.brs;

import com.google.common.base.Strings;
import com.brarilix.planner.controllers.model.topology.Characteristic;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto;
import com.brarilix.planner.model.base.product.PortSpeed;
import com.brarilix.planner.model.base.product.PortType;
import com.brarilix.planner.model.base.product.ProductLayer;
import com.brarilix.planner.model.base.product.ProductPortData;
import com.brarilix.planner.services.CharacteristicsMgmtService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class BrsLayer extends ProductLayer {
    /**
     * Option keys looked up in the options map; the constructor passes them to ProductLayer in
     * temperature, protection class, mounting, power supply order, which differs from the order
     * they are declared in here.
     */
    private static final String BRS_TEMPERATURE_KEY = "Temperature range";
    private static final String BRS_PROTECTION_CLASS_KEY = "Housing";
    private static final String BRS_POWER_SUPPLY_KEY = "Voltage range";
    private static final String BRS_MOUNTING_KEY = "DIN Rail";

    /**
     * Numeric option ids read by mapPorts and getSfpPortCount through getChoiceById.
     */
    private static final int PORT_COUNT_100M = 4;
    private static final int PORT_COUNT_1G = 5;
    private static final int UPLINK_PORT_1 = 6;
    private static final int UPLINK_PORT_2 = 7;
    private static final int BRS_DATA_RATE = 2;

    /**
     * Power-supply entries matched by id in mapPowerSupply; each carries a unit and a lower and
     * upper value, which are equal when the supply is fixed.
     */
    private static final List<CharacteristicDto.ValueRangeDto> brsPowerSupplyOptions = Arrays.asList(
        new CharacteristicDto.ValueRangeDto("T", "VDC", 12L, 24L),
        new CharacteristicDto.ValueRangeDto("U", "VDC", 24L, 24L),
        new CharacteristicDto.ValueRangeDto("F1", "VDC", 24L, 48L),
        new CharacteristicDto.ValueRangeDto("F2", "VAC", 24L, 24L),
        new CharacteristicDto.ValueRangeDto("P1", "VDC", 48L, 48L),
        new CharacteristicDto.ValueRangeDto("P2", "VDC", 54L, 54L)
    );

    /**
     * Every port group built by mapPorts is placed on this module number.
     */
    private static final int MODULE = 1;

    public BrsLayer(CharacteristicsMgmtService characteristicsMgmtService) {
        super(BRS_TEMPERATURE_KEY, BRS_PROTECTION_CLASS_KEY, BRS_MOUNTING_KEY, BRS_POWER_SUPPLY_KEY, characteristicsMgmtService);
    }

    @Override
    public Optional<Set<CharacteristicDto.ValueDto>> mapProtectionClass(Map<String, String> options) {
        // The first space-separated word of the chosen text is the value looked up, so the text "A
        // B" gives "A". A null choice, an empty text or a text starting with a space yields an
        // empty first word and so Optional.empty().
        String value = getChoiceNameText(options, BRS_PROTECTION_CLASS_KEY);
        var protectionClassValueOptional = Optional.ofNullable(value)
            .map(str -> str.split(" "))
            .map(parts -> parts[0]);
        var protectionClassValue = protectionClassValueOptional.orElse(null);
        return Strings.isNullOrEmpty(protectionClassValue)
            ? Optional.empty()
            : mapCharacteristic(Characteristic.PROTECTION_CLASS, protectionClassValue);
    }

    @Override
    public Optional<Set<CharacteristicDto.ValueDto>> mapPowerSupply(Map<String, String> options) {
        String powerSupplyRange = getChoiceId(options, BRS_POWER_SUPPLY_KEY);
        // A missing choice gives Optional.empty(), while a choice that matches no table entry, say
        // "X", gives an Optional holding an empty set.
        return Optional.ofNullable(powerSupplyRange)
            .map(range -> BrsLayer.brsPowerSupplyOptions.stream().filter(
                    option -> powerSupplyRange.equals("F") || powerSupplyRange.equals("P")
                    // for range F or P, match every option whose id starts with it (F1, F2, P1, P2)
                    ? option.getId().startsWith(range)
                    // otherwise match the option id exactly
                    : option.getId().equals(range)
                ).collect(Collectors.toSet())
            );
    }

    @Override
    public List<ProductPortData> mapPorts(Map<Integer, String> optionsById) {
        List<ProductPortData> portDetails = new ArrayList<>();
        // Missing choices default to an empty data rate and zero counts; a count text that is not
        // an integer makes Integer.valueOf throw NumberFormatException.
        var dataRate = getChoiceById(optionsById, BRS_DATA_RATE).orElse("");
        var portCount100M = getChoiceById(optionsById, PORT_COUNT_100M).map(Integer::valueOf).orElse(0);
        var portCount1G = getChoiceById(optionsById, PORT_COUNT_1G).map(Integer::valueOf).orElse(0);
        var totalSfpPorts = getSfpPortCount(optionsById);
        // Next port index; each added group starts here and advances it by its own count, so
        // groups are numbered back to back.
        int seq = 0;

        // Each pass emits one group and lowers or zeroes a counter. SFP uplinks are taken from the
        // 1G count first, and from the 100M count only when no 1G ports remain. Example with 4 x
        // 1G, 8 x 100M, 2 SFP and a rate other than "5": SFP 1000M at 0 (count 2), RJ45 1000M at 2
        // (count 2), RJ45 100M at 4 (count 8).
        while ((portCount1G > 0) || (portCount100M > 0)) {
            // With data-rate choice "5", uplink ports are emitted as 2500M in one group of the
            // uplink count.
            if ((portCount1G >= totalSfpPorts)
                && portCount1G != 0
                && totalSfpPorts != 0
                && dataRate.equals("5")
            ) {
                portDetails.add(createPortObject(PortSpeed.SPEED_2500M, PortType.SFP.getSupportMedium(), PortType.SFP, seq, totalSfpPorts, MODULE));
                seq += totalSfpPorts;
                portCount1G -= totalSfpPorts;
                // Zeroing the SFP count keeps the uplinks from being emitted twice and lets the
                // remaining ports fall through to the RJ45 branches.
                totalSfpPorts = 0;
            } else if ((portCount1G >= totalSfpPorts)
                && portCount1G != 0
                && totalSfpPorts != 0
            ) {
                portDetails.add(createPortObject(PortSpeed.SPEED_1000M, PortType.SFP.getSupportMedium(), PortType.SFP, seq, totalSfpPorts, MODULE));
                seq += totalSfpPorts;
                portCount1G -= totalSfpPorts;
                totalSfpPorts = 0;
            } else if (portCount1G > 0
                && totalSfpPorts == 0
            ) {
                portDetails.add(createPortObject(PortSpeed.SPEED_1000M, PortType.RJ45.getSupportMedium(), PortType.RJ45, seq, portCount1G, MODULE));
                seq += portCount1G;
                portCount1G = 0;
            } else if (portCount1G == 0
                && portCount100M >= totalSfpPorts
                && totalSfpPorts != 0
            ) {
                portDetails.add(createPortObject(PortSpeed.SPEED_100M, PortType.SFP.getSupportMedium(), PortType.SFP, seq, totalSfpPorts, MODULE));
                seq += totalSfpPorts;
                portCount100M -= totalSfpPorts;
                totalSfpPorts = 0;
            } else if (portCount1G == 0
                && portCount100M > 0
                && totalSfpPorts == 0
            ) {
                portDetails.add(createPortObject(PortSpeed.SPEED_100M, PortType.RJ45.getSupportMedium(), PortType.RJ45, seq, portCount100M, MODULE));
                seq += portCount100M;
                portCount100M = 0;
            } else {
                // Reached when no case applies, for instance 1 x 1G with 2 SFP ports; no counter
                // would change, so without the break the loop would never end.
                break;
            }
        }

        return portDetails;
    }

    /**
     * Sums the port counts of the modules chosen for both uplink options, skipping missing or
     * unknown codes and modules whose type is null or RJ45, so SC, ST and SFP modules all count.
     * Example: "OO" and "M2" give 2 + 1 = 3, while "2T" and "99" give 0.
     */
    int getSfpPortCount(Map<Integer, String> options) {
        Optional<PortModule> port1 = getChoiceById(options, UPLINK_PORT_1).flatMap(PortModule::getById);
        Optional<PortModule> port2 = getChoiceById(options, UPLINK_PORT_2).flatMap(PortModule::getById);
        return Stream.concat(port1.stream(), port2.stream())
            .filter(p -> Objects.nonNull(p.getType()) && !p.getType().equals(PortType.RJ45))
            .mapToInt(PortModule::getCount)
            .sum();
    }
}
