package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.BatchUnitData;

import org.mapstruct.Mapper;

/**
 *
 * Converter between batch unit data and its data transfer object.
 *
 */
@Mapper(componentModel = "spring")
public interface BatchUnitDataMapper {

    BatchUnitData toModel(BatchUnitDataDto batchUnitDataDto);

    BatchUnitDataDto toDto(BatchUnitData model);

}
