/*
 * Holds the devices of a topology; the list starts empty, not null.
 */
package com.brarilix.data.topology.v0;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Inventory {
    private List<Node> nodes = new ArrayList<>();
}
