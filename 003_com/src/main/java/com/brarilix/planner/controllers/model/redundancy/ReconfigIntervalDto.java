/*
 * Holds a value with its display text; the all-args constructor sets both at once.
 */
package com.brarilix.planner.controllers.model.redundancy;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One selectable MRP reconfiguration interval.
 */
@Data
@AllArgsConstructor
public class ReconfigIntervalDto {
    private String value;
    private String text;
}
