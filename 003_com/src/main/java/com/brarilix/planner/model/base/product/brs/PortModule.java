/*
 * Enumerates the uplink module codes that a product option can select, each with its medium,
 * connector type, speed, port count and a readable description. getById resolves a choice string
 * to its entry. BrsLayer.getSfpPortCount then uses the type and count of the resolved entries to
 * size the uplink port group. Lombok generates getters for all six fields.
 */
package com.brarilix.planner.model.base.product.brs;

import com.brarilix.planner.model.base.product.PortMedium;
import com.brarilix.planner.model.base.product.PortSpeed;
import com.brarilix.planner.model.base.product.PortType;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.Getter;

@Getter
public enum PortModule {
    /**
     * The only entry with no medium, type or speed and a count of zero; getSfpPortCount skips it
     * because its type is null.
     */
    CODE_99("99", null, null, null, 0, "identical to the other ports / unavailable"),
    CODE_2T("2T", PortMedium.COPPER, PortType.RJ45, PortSpeed.SPEED_1000M, 2, "2 x Twisted Pair / RJ45 (1000 MBit/s)"),
    CODE_QT("QT", PortMedium.COPPER, PortType.RJ45, PortSpeed.SPEED_2500M, 2, "2 x Twisted Pair / RJ45 (2500 MBit/s)"),
    CODE_M2("M2", PortMedium.FIBER, PortType.SC, PortSpeed.SPEED_100M, 1, "1 x Multimode / SC (100 MBit/s)"),
    CODE_M4("M4", PortMedium.FIBER, PortType.ST, PortSpeed.SPEED_100M, 1, "1 x Multimode / ST (100 MBit/s)"),
    CODE_S2("S2", PortMedium.FIBER, PortType.SC, PortSpeed.SPEED_100M, 1, "1 x Singlemode / SC (100 MBit/s)"),
    CODE_S4("S4", PortMedium.FIBER, PortType.ST, PortSpeed.SPEED_100M, 1, "1 x Singlemode / ST (100 MBit/s)"),
    CODE_E2("E2", PortMedium.FIBER, PortType.SC, PortSpeed.SPEED_100M, 1, "1 x Singlemode Plus / SC (100 MBit/s)"),
    CODE_L2("L2", PortMedium.FIBER, PortType.SC, PortSpeed.SPEED_100M, 1, "1 x Singlemode LH / SC (100 MBit/s)"),
    CODE_G2("G2", PortMedium.FIBER, PortType.SC, PortSpeed.SPEED_100M, 1, "1 x Singlemode LH / SC 200km"),
    CODE_Z6("Z6", PortMedium.FIBER, PortType.SFP, PortSpeed.SPEED_100M, 1, "1 x SFP Slot (100 MBit/s)"),

    /**
     * Entries from here to the end each have a count of 2, as do the two RJ45 codes above, while
     * the SC, ST and SFP codes above have 1.
     */
    CODE_MM("MM", PortMedium.FIBER, PortType.SC, PortSpeed.SPEED_100M, 2, "2 x Multimode / SC (100 MBit/s)"),
    CODE_NN("NN", PortMedium.FIBER, PortType.ST, PortSpeed.SPEED_100M, 2, "2 x Multimode / ST (100 MBit/s)"),
    CODE_VV("VV", PortMedium.FIBER, PortType.SC, PortSpeed.SPEED_100M, 2, "2 x Singlemode / SC (100 MBit/s)"),
    CODE_UU("UU", PortMedium.FIBER, PortType.ST, PortSpeed.SPEED_100M, 2, "2 x Singlemode / ST (100MBit/s)"),
    CODE_EE("EE", PortMedium.FIBER, PortType.SC, PortSpeed.SPEED_100M, 2, "2 x Singlemode Plus / SC (100 MBit/s)"),
    CODE_LL("LL", PortMedium.FIBER, PortType.SC, PortSpeed.SPEED_100M, 2, "2 x Singlemode LH / SC (100 MBit/s)"),
    CODE_GG("GG", PortMedium.FIBER, PortType.SC, PortSpeed.SPEED_100M, 2, "2 x Singlemode LH / SC 200km (100MBit)"),
    CODE_ZZ("ZZ", PortMedium.FIBER, PortType.SFP, PortSpeed.SPEED_100M, 2, "2 x SFP Slot (100 MBit/s)"),
    CODE_OO("OO", PortMedium.FIBER, PortType.SFP, PortSpeed.SPEED_1000M, 2, "2 x SFP Slot (100/1000 MBit/s)"),
    CODE_2Q("2Q", PortMedium.FIBER, PortType.SFP, PortSpeed.SPEED_2500M, 2, "2 x SFP Slot (100/1000/2500 MBit/s)");

    private final String id;
    private final PortMedium medium;
    private final PortType type;
    private final PortSpeed speed;
    /**
     * Number of physical ports the module adds; getSfpPortCount sums it for modules whose type is
     * neither null nor RJ45.
     */
    private final int count;
    private final String description;

    PortModule(String id, PortMedium medium, PortType type, PortSpeed speed, int count, String description) {
        this.id = id;
        this.medium = medium;
        this.type = type;
        this.speed = speed;
        this.count = count;
        this.description = description;
    }

    /**
     * Linear scan comparing ids exactly and case-sensitively; a null or unknown id, such as "2t",
     * yields Optional.empty() because no entry has that id.
     */
    public static Optional<PortModule> getById(String id) {
        return Stream.of(values()).filter(p -> Objects.equals(p.id, id)).findFirst();
    }
}
