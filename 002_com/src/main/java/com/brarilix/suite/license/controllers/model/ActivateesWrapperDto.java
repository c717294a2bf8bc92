/*
 * Builds a JSON list of activatees from plain email strings, and each addActvatee call appends one
 * new entry.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ActivateesWrapperDto {

	@JsonProperty
	List<ActivateeDto> activatee = new ArrayList<>();

	@JsonIgnore
	public ActivateesWrapperDto() {}
	
	@JsonIgnore
	public void addActvatee(String email) {
		ActivateeDto newActivatee = new ActivateeDto();
		newActivatee.activateeEmailId=email;
		activatee.add(newActivatee);

	}
}
