/*
 * Package-private JSON holder that wraps a single product under the key product.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

class ActivationProductDTO {

	@JsonProperty
	ProductDto product;
}
