package com.brarilix.data.topology.v0;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A topology in the exchange format, schema version 0: who exported it and what it holds. The
 * explorer writes it, the planner imports it.
 */
@Data
@NoArgsConstructor
public class TopologyImport {
    private Integer schemaVersion;
    private Meta meta;
    private Content content;
}
