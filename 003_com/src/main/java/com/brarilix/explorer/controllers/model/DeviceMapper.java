package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.Device;

import org.mapstruct.Mapper;

/**
 *
 * Converter from a device to a data transfer object.
 *
 */
@Mapper(componentModel = "spring")
public interface DeviceMapper {

    /**
     * componentModel spring makes the implementation an injectable bean. toDeviceIpV4 also exposes
     * Ipv4 conversion on its own.
     */
    DeviceDto toDeviceDto(Device device);
    Device toDevice(DeviceDto deviceDto);
    Device.Ipv4 toDeviceIpV4(DeviceDto.Ipv4Dto ipv4Dto);

}
