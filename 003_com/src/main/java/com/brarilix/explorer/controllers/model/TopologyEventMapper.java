/*
 * Declares the conversion from TopologyEvent to TopologyEventDto, used as a Spring-managed
 * MapStruct mapper.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.TopologyEvent;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface TopologyEventMapper {
    TopologyEventDto toDto(TopologyEvent topologyEvent);
}
