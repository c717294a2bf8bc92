/*
 * Body of a topology import: the device inventory and the links.
 */
package com.brarilix.data.topology.v0;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Content {
    private Inventory inventory;
    private Topology topology;
}
