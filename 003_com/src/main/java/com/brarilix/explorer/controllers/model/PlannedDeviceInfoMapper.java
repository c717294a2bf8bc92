/*
 * Declares how PlannedDeviceInfo model objects, singly or as a list, become PlannedDeviceInfoDto
 * objects. No conversion in the reverse direction is declared.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.PlannedDeviceInfo;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface PlannedDeviceInfoMapper {

	PlannedDeviceInfoDto toDto(PlannedDeviceInfo info);

	List<PlannedDeviceInfoDto> toDtoList(List<PlannedDeviceInfo> infoList);
}
