/*
 * Declares the conversion of a PingResultAgent into the PingResultAgentDto used by the
 * controllers.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.southbound.discovery.ping.PingResultAgent;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface PingResultAgentMapper {

	PingResultAgentDto toDto(PingResultAgent result);
}
