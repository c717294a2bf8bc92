/*
 * Wraps the attribute list under the JSON key activationAttribute, and the list starts empty
 * rather than null.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ActivationAttributeWrapper {

	@JsonProperty
	public List<ActivationAttributeDTO> activationAttribute=new ArrayList<>();

}
