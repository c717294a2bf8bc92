/*
 * Converts batch unit entries between their DTO and model forms in both directions. It copies the
 * device id and delegates the password and IPv4 parts to small helpers. Every method maps null
 * input to null, so a missing password or address stays missing rather than becoming an empty
 * object. The network protocol is the only field whose type changes: it is a String on the DTO and
 * an enum on the model, and it is translated by constant name in each direction.
 */
package com.brarilix.explorer.controllers.model;

import com.brarilix.explorer.model.BatchUnitData;
import com.brarilix.explorer.model.Device;
import com.brarilix.explorer.model.Password;

import org.springframework.stereotype.Component;

@Component
public class BatchUnitDataMapperImpl implements BatchUnitDataMapper {

    @Override
    public BatchUnitData toModel(BatchUnitDataDto dto) {
        if (dto == null) {
            return null;
        } else {
            BatchUnitData batchUnitData = new BatchUnitData();
            batchUnitData.setDeviceId(dto.getDeviceId());
            batchUnitData.setPassword(passwordDtoToPassword(dto.getPassword()));
            batchUnitData.setIpv4(ipv4DtoToIpv4(dto.getIpv4()));
            return batchUnitData;
        }
    }

    @Override
    public BatchUnitDataDto toDto(BatchUnitData model) {
        if (model == null) {
            return null;
        } else {
            BatchUnitDataDto batchUnitDataDto = new BatchUnitDataDto();
            batchUnitDataDto.setDeviceId(model.getDeviceId());
            batchUnitDataDto.setPassword(passwordToPasswordDto(model.getPassword()));
            batchUnitDataDto.setIpv4(ipv4ToIpv4Dto(model.getIpv4()));
            return batchUnitDataDto;
        }
    }

    protected Password passwordDtoToPassword(PasswordDto passwordDto) {
        if (passwordDto == null) {
            return null;
        } else {
            Password password = new Password();
            // Only the password string is copied; no other field of the Password model is set
            // here.
            password.setPassword(passwordDto.getPassword());
            return password;
        }
    }

    protected Device.Ipv4 ipv4DtoToIpv4(DeviceDto.Ipv4Dto ipv4Dto) {
        if (ipv4Dto == null) {
            return null;
        } else {
            // The model's Ipv4 is built through its builder, so any field not set here keeps the
            // builder's default, and the protocol is set only when the DTO has one.
            Device.Ipv4.Ipv4Builder ipv4 = Device.Ipv4.builder();
            ipv4.address(ipv4Dto.getAddress());
            ipv4.prefix(ipv4Dto.getPrefix());
            ipv4.gateway(ipv4Dto.getGateway());
            if (ipv4Dto.getNetworkProtocol() != null) {
                // Enum.valueOf accepts only an exact constant name, case included. Any other
                // string throws IllegalArgumentException, which propagates out of toModel and so
                // out of the whole batch mapping.
                ipv4.networkProtocol(Enum.valueOf(Device.Ipv4.NetworkProtocol.class, ipv4Dto.getNetworkProtocol()));
            }

            return ipv4.build();
        }
    }

    protected PasswordDto passwordToPasswordDto(Password password) {
        if (password == null) {
            return null;
        } else {
            PasswordDto passwordDto = new PasswordDto();
            passwordDto.setPassword(password.getPassword());
            return passwordDto;
        }
    }

    protected DeviceDto.Ipv4Dto ipv4ToIpv4Dto(Device.Ipv4 ipv4) {
        if (ipv4 == null) {
            return null;
        } else {
            DeviceDto.Ipv4Dto ipv4Dto = new DeviceDto.Ipv4Dto();
            ipv4Dto.setAddress(ipv4.getAddress());
            ipv4Dto.setPrefix(ipv4.getPrefix());
            ipv4Dto.setGateway(ipv4.getGateway());
            if (ipv4.getNetworkProtocol() != null) {
                // name() writes the declared constant name, so a value produced here maps back
                // through ipv4DtoToIpv4 to the same constant.
                ipv4Dto.setNetworkProtocol(ipv4.getNetworkProtocol().name());
            }

            return ipv4Dto;
        }
    }
}
