/*
 * Per-device input to a batch: target device id, a password and IPv4 settings.
 */
package com.brarilix.explorer.controllers.model;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BatchUnitDataDto {

    private UUID deviceId;
    private PasswordDto password;
    private DeviceDto.Ipv4Dto ipv4;
}
