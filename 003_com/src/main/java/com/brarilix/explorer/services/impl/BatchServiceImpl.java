/*
 * Runs one inventory call per batch unit and turns each outcome into a BatchUnitResultDto, so a
 * failing device yields a FAILED result instead of ending the stream. flatMap subscribes to all
 * per-device Monos at once, and each runs on the parallel scheduler, so results arrive in
 * completion order rather than list order.
 */
package com.brarilix.explorer.services.impl;

import com.brarilix.explorer.controllers.model.BatchUnitExecutionState;
import com.brarilix.explorer.controllers.model.BatchUnitResultDto;
import com.brarilix.explorer.model.BatchUnitData;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.services.BatchService;
import com.brarilix.explorer.services.DeviceInventoryService;
import com.brarilix.explorer.services.IllegalDeviceOperationException;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.FunctionBlockException;

import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Service
@Slf4j
public class BatchServiceImpl implements BatchService {

    @Autowired
    DeviceInventoryService deviceInventoryService;

    @Override
    public Flux<BatchUnitResultDto> batchFpc(List<BatchUnitData> batchUnitDataList) {
        // Only the plain password string of each unit is passed on. A null password object throws
        // inside the lambda and fails the whole Flux.
        return Flux.fromIterable(batchUnitDataList).flatMap(batchUnitData -> doFpc(batchUnitData.getDeviceId(), batchUnitData.getPassword().getPassword()));
    }

    @Override
    public Flux<BatchUnitResultDto> batchSetIpv4(List<BatchUnitData> batchUnitDataList) {
        return Flux.fromIterable(batchUnitDataList).flatMap(batchUnitData -> setIpv4(batchUnitData.getDeviceId(), batchUnitData.getIpv4()));
    }

    Mono<BatchUnitResultDto> doFpc(UUID deviceId, String password) {
        return deviceInventoryService.doFpc(deviceId, password)
                .subscribeOn(Schedulers.parallel())
                .map(device -> parseSuccessResult(deviceId))
                .onErrorResume(err -> parseErrorResult(deviceId, err, "error while performing fpc for device with id {}"));
    }

    Mono<BatchUnitResultDto> setIpv4(UUID deviceId, Device.Ipv4 ipAddress) {
        return deviceInventoryService.setInitialIp(deviceId, ipAddress)
                .subscribeOn(Schedulers.parallel())
                .map(device -> {
                    // The call can complete without error and still leave the address unchanged.
                    // Comparing the requested address with the returned device reports that case
                    // as FAILED.
                    if(!ipAddress.equals(device.getIpv4())) {
                        return new BatchUnitResultDto(deviceId, BatchUnitExecutionState.FAILED, ErrorKey.FAILED, "The IPv4 address wasn't updated");
                    }
                    return parseSuccessResult(deviceId);
                })
                .onErrorResume(err -> parseErrorResult(deviceId, err, "error while setting IPv4 address for device with id {}"));
    }

    /**
     * A FunctionBlockException takes the key of its first suppressed exception when that is a
     * SouthboundException, and otherwise leaves the key null. A SouthboundException gives its own
     * key, an IllegalDeviceOperationException gives its key or FAILED when that is null, and
     * anything else gives FAILED.
     */
    private Mono<BatchUnitResultDto> parseErrorResult(UUID deviceId, Throwable err, String messageToLog){
        ErrorKey errorKey = null;
        // The device id fills the {} placeholder, and the throwable, as the last argument, is
        // logged with its stack trace.
        log.error(messageToLog, deviceId.toString(), err);
        if(err instanceof FunctionBlockException) {
            FunctionBlockException fbe = (FunctionBlockException)err;
            Throwable[] suppressed = fbe.getSuppressed();
            if(suppressed!=null && suppressed.length > 0 && suppressed[0] instanceof SouthboundException) {
                SouthboundException se = (SouthboundException) suppressed[0];
                errorKey = se.getKey();
            }
        }else if (err instanceof SouthboundException) {
            SouthboundException se = (SouthboundException) err;
            errorKey = se.getKey();
        } else if (err instanceof IllegalDeviceOperationException) {
            IllegalDeviceOperationException illegalDeviceOperationException = (IllegalDeviceOperationException) err;
            errorKey = illegalDeviceOperationException.getErrorKey() == null ? ErrorKey.FAILED : illegalDeviceOperationException.getErrorKey();
        }else {
            errorKey = ErrorKey.FAILED;
        }
        // Returning a value here lets onErrorResume swap the error for a normal result, so the
        // remaining units keep running.
        return Mono.just(new BatchUnitResultDto(deviceId, BatchUnitExecutionState.FAILED, errorKey, err.getMessage()));
    }

    /**
     * Only the id and the state are set on a success result.
     */
    private BatchUnitResultDto parseSuccessResult(UUID deviceId) {
        BatchUnitResultDto unitResult = new BatchUnitResultDto();
        unitResult.setId(deviceId);
        unitResult.setState(BatchUnitExecutionState.SUCCESSFUL);
        return unitResult;
    }

}
