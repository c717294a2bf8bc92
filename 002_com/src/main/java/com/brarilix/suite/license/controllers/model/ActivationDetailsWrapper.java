/*
 * Wraps one ActivationDetails under the JSON key activation.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ActivationDetailsWrapper {

	@JsonProperty
	public ActivationDetails activation;
}
