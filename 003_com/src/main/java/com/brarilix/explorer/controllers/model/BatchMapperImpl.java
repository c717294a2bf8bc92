/*
 * Converts a BatchDto into a Batch by passing each list entry through the injected
 * BatchUnitDataMapper, keeping the list's order and size.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.Batch;
import com.brarilix.explorer.model.BatchUnitData;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BatchMapperImpl implements BatchMapper {

    @Autowired
    private BatchUnitDataMapper batchUnitDataMapper;

    @Override
    public Batch toBatch(BatchDto dto) {
        // A null DTO yields null rather than an empty Batch, so callers must check the result
        // before use.
        if (dto == null) {
            return null;
        } else {
            Batch batch = new Batch();
            batch.setBatchUnitDataList(batchUnitDataDtoListToBatchUnitDataList(dto.getBatchUnitDataList()));
            return batch;
        }
    }

    protected List<BatchUnitData> batchUnitDataDtoListToBatchUnitDataList(List<BatchUnitDataDto> list) {
        // A null list stays null on the Batch, and an empty list maps to a new empty list. A null
        // entry becomes whatever the unit mapper returns for null; BatchUnitDataMapperImpl returns
        // null.
        if (list == null) {
            return null;
        } else {
            List<BatchUnitData> batchUnitDataList = new ArrayList<>(list.size());

            for (BatchUnitDataDto batchUnitDataDto : list) {
                batchUnitDataList.add(batchUnitDataMapper.toModel(batchUnitDataDto));
            }

            return batchUnitDataList;
        }
    }

}
