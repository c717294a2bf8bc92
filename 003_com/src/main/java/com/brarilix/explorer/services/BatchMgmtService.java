/*
 * Declares the batch operations that take a whole BatchDto request and stream BatchUnitResultDto
 * results back as a Flux.
 */
package com.brarilix.explorer.services;

import com.brarilix.explorer.controllers.model.BatchDto;
import com.brarilix.explorer.controllers.model.BatchUnitResultDto;

import reactor.core.publisher.Flux;

public interface BatchMgmtService {

    Flux<BatchUnitResultDto> batchFpc(BatchDto batch);

    Flux<BatchUnitResultDto> batchSetIpv4(BatchDto batch);
}
