/*
 * Model-side twin of BatchUnitDataDto: device id, password and IPv4 settings.
 */
package com.brarilix.explorer.model;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BatchUnitData {

    private UUID deviceId;
    private Password password;
    private Device.Ipv4 ipv4;
}
