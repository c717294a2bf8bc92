/*
 * Copies the address, the reachability flag and the reply delay from a PingResultAgent into a new
 * PingResultAgentDto. Null input returns null, and the source's isAlive getter supplies the DTO's
 * alive property.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.southbound.discovery.ping.PingResultAgent;

import org.springframework.stereotype.Component;

@Component
public class PingResultAgentMapperImpl implements PingResultAgentMapper {

	@Override
	public PingResultAgentDto toDto(PingResultAgent result) {
		if ( result == null ) {
			return null;
		}

		PingResultAgentDto pingResultAgentDto = new PingResultAgentDto();

		pingResultAgentDto.setIpAddress( result.getIpAddress() );
		pingResultAgentDto.setAlive( result.isAlive() );
		pingResultAgentDto.setReplyDelay( result.getReplyDelay() );

		return pingResultAgentDto;
	}
}
