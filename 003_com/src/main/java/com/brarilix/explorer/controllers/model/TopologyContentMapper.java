/*
 * Declares the conversion of a TopologyContent model into the TopologyContentDto used by the
 * controllers.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.TopologyContent;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface TopologyContentMapper {

	TopologyContentDto toDto(TopologyContent topologyContent);
}
