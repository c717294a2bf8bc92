/*
 * Converts an incoming batch DTO into the model's list of per-device units through the mapper and
 * hands that list to BatchService, returning its stream of per-device results as is. One method
 * runs fpc on each device, the other assigns IPv4 addresses.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.controllers.model.BatchDto;
import com.brarilix.explorer.controllers.model.BatchMapper;
import com.brarilix.explorer.controllers.model.BatchUnitResultDto;
import com.brarilix.explorer.services.BatchMgmtService;
import com.brarilix.explorer.services.BatchService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

@Service
public class BatchMgmtServiceImpl implements BatchMgmtService {

    @Autowired
    BatchService batchService;

    @Autowired
    private BatchMapper batchMapper;

    @Override
    public Flux<BatchUnitResultDto> batchFpc(BatchDto batchDto) {
        return batchService.batchFpc(batchMapper.toBatch(batchDto).getBatchUnitDataList());
    }

    @Override
    public Flux<BatchUnitResultDto> batchSetIpv4(BatchDto batchDto) {
        return batchService.batchSetIpv4(batchMapper.toBatch(batchDto).getBatchUnitDataList());
    }
}
