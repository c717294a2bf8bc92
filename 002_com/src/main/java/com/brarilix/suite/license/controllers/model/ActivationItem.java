/*
 * Package-private JSON pairing of an activation suite with its wrapped activation products.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

class ActivationItem {

	@JsonProperty	
	ActivationSuite activationSuite;
	
	@JsonProperty	
	ActivationProductsWrapper activationProducts;
	
}
