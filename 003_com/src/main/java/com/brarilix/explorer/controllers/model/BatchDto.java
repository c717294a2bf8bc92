/*
 * Carries a batch request body: a list of per-unit entries that validation requires to be present
 * and non-empty, so a batch with zero units fails validation.
 */
package com.brarilix.explorer.controllers.model;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *
 * A first-level DTO class for batch.
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BatchDto {

    @NotNull
    @NotEmpty
    List<BatchUnitDataDto> batchUnitDataList;
}
