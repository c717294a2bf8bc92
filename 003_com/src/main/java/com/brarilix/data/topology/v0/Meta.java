/*
 * Records the source, time and author of a topology export, plus a label.
 */
package com.brarilix.data.topology.v0;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Meta {
    private String exportedFrom;
    private Date exportedAt;
    private String exportedBy;
    private String label;
}
