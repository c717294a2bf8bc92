/*
 * Package-private JSON holder for one activatee's email id, with Lombok accessors.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
class ActivateeDto {

	@JsonProperty
	String activateeEmailId;
}
