/*
 * Holds a list of BatchUnitData; Lombok generates accessors, equality and both constructors.
 */
package com.brarilix.explorer.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Batch {
    List<BatchUnitData> batchUnitDataList;
}
