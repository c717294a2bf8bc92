package com.brarilix.explorer.controllers.model;

import com.brarilix.southbound.ErrorKey;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of one device's part of a batch.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BatchUnitResultDto {

    private UUID id;
    private BatchUnitExecutionState state;
    private ErrorKey errorKey;
    private String message;
}
