/*
 * Declares conversion of a batch request DTO into the Batch model, reusing BatchUnitDataMapper for
 * each entry.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.Batch;

import org.mapstruct.Mapper;

/**
 *
 * Mapper for batch and requests.
 *
 */
@Mapper(componentModel = "spring", uses = {BatchUnitDataMapper.class})
public interface BatchMapper {

    Batch toBatch(BatchDto batchDto);
}
