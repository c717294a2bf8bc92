/*
 * Pairs image content with a flag saying whether it is generic.
 */
package com.brarilix.planner.controllers.model.product;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ProductImageDto {
    String content;
    Boolean isGeneric;
}
