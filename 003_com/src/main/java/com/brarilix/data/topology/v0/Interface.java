package com.brarilix.data.topology.v0;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A port of a node; id is a UUID in text form that links refer to.
 */
@Data
@NoArgsConstructor
public class Interface {
    private String id;
    private Integer interfaceIndex;
    private String label;
    private InterfaceProperties interfaceProperties;
}
