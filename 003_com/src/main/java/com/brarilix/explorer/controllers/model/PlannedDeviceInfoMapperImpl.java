/*
 * Copies the uuid, IPv4 address and device name from a PlannedDeviceInfo into a new DTO, and
 * returns null for null input. The list method reuses the single-item method, so both follow the
 * same rules.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.PlannedDeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PlannedDeviceInfoMapperImpl implements PlannedDeviceInfoMapper {

	@Override
	public PlannedDeviceInfoDto toDto(PlannedDeviceInfo info) {
		if ( info == null ) {
			return null;
		}

		PlannedDeviceInfoDto plannedDeviceInfoDto = new PlannedDeviceInfoDto();

		plannedDeviceInfoDto.setUuid( info.getUuid() );
		plannedDeviceInfoDto.setIpv4Address( info.getIpv4Address() );
		plannedDeviceInfoDto.setDeviceName( info.getDeviceName() );

		return plannedDeviceInfoDto;
	}

	/**
	 * Returns null for a null list. Otherwise it returns a new list of the same size and order,
	 * with null entries wherever the input has null elements.
	 */
	@Override
	public List<PlannedDeviceInfoDto> toDtoList(List<PlannedDeviceInfo> infoList) {
		if ( infoList == null ) {
			return null;
		}

		List<PlannedDeviceInfoDto> list = new ArrayList<PlannedDeviceInfoDto>( infoList.size() );
		for ( PlannedDeviceInfo plannedDeviceInfo : infoList ) {
			list.add( toDto( plannedDeviceInfo ) );
		}

		return list;
	}
}
