package com.brarilix.data.topology.v0;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A connection between two interfaces; all ids are UUIDs in text form.
 */
@Data
@NoArgsConstructor
public class Link {
    private String id;
    private String label;
    private String sourceNodeId;
    private String sourceInterfaceId;
    private String targetNodeId;
    private String targetInterfaceId;
}
