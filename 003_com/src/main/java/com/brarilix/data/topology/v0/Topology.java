package com.brarilix.data.topology.v0;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The links between the nodes of the inventory.
 */
@Data
@NoArgsConstructor
public class Topology {
    private List<Link> links = new ArrayList<>();
}
