/*
 * Describes one group of ports on a product: its speed, the set of supported media, connector type
 * and a Range of module, start, end and count, with Lombok accessors and builders.
 */
package com.brarilix.planner.model.base.product;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = false)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ProductPortData {
    PortSpeed linkSpeed;
    Set<PortMedium> linkMedium;
    PortType portType;
    Range portRange;

    @Data
    @Builder
    static public class Range {
        Integer module;
        Integer start;
        Integer end;
        long count;
    }
}
