/*
 * Carries a planned device's UUID, IPv4 address and name, all marked @NotNull for bean validation.
 */
package com.brarilix.explorer.model;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PlannedDeviceInfo {

    @NotNull
    String uuid;

    @NotNull
    String ipv4Address;

    @NotNull
    String deviceName;

}
