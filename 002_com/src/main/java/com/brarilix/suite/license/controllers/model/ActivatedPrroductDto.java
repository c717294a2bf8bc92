/*
 * Lombok bean carrying an item id, free-text comments and an activation quantity.
 */
package com.brarilix.suite.license.controllers.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ActivatedPrroductDto {

	/**
	 * Holds 1 unless a caller or the JSON input sets another value.
	 */
	private Integer activationQuantity=1;
	private String  itemId;
	private String activationComments;
}
