/*
 * Holds an activation's id and its license keys, which the JSON nests one level deeper inside an
 * object holding a licenseKey array.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

import lombok.Data;

@Data
public class ActivationDetails {

	@JsonProperty
	private UUID id;
	
	@Data
	public class LicenseKeyDtoWrapper{
		
		@JsonProperty("licenseKey")
		List<LicenseKeyDto> licenseKeys;
	}
		
		@JsonProperty
		LicenseKeyDtoWrapper licenseKeys;
	}
