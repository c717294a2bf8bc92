/*
 * Offers the same two batch operations as BatchMgmtService, but takes a list of BatchUnitData
 * units and returns BatchUnitResultDto results as a Flux.
 */
package com.brarilix.explorer.services;

import com.brarilix.explorer.controllers.model.BatchUnitResultDto;
import com.brarilix.explorer.model.BatchUnitData;

import java.util.List;

import reactor.core.publisher.Flux;

public interface BatchService {
    Flux<BatchUnitResultDto> batchFpc(List<BatchUnitData> units);

    Flux<BatchUnitResultDto> batchSetIpv4(List<BatchUnitData> units);
}
