/*
 * Holds a planned device's id, IPv4 address and name as text. Each field is marked @NotNull, so
 * bean validation rejects a DTO that is missing any of them.
 */
package com.brarilix.explorer.controllers.model;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PlannedDeviceInfoDto {

	@NotNull
	String uuid;
	@NotNull
	String ipv4Address;
	@NotNull
	String deviceName;
}
