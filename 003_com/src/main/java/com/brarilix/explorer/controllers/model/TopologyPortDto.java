/*
 * Immutable port view; @Data gives getters, equals, hashCode and toString, but no setters.
 */
package com.brarilix.explorer.controllers.model;

import lombok.Data;

@Data
public class TopologyPortDto {
    private final int ifIndex;
    private final String lldpLocPortDesc;

    public TopologyPortDto(int ifIndex, String lldpLocPortDesc) {
        this.ifIndex = ifIndex;
        this.lldpLocPortDesc = lldpLocPortDesc;
    }
}
