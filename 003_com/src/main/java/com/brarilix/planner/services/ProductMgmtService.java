/*
 * Declares product lookups by product code that return DTOs, plus a separate image lookup for one
 * code.
 */
package com.brarilix.planner.services;

import com.brarilix.planner.controllers.model.product.ProductDto;
import com.brarilix.planner.controllers.model.product.ProductImageDto;

import java.util.Collection;

public interface ProductMgmtService {

    ProductDto getProductInfo(String code);

    ProductImageDto getProductImage(String code);

    /**
     * Overload of the single-code lookup that takes many codes and returns a collection of DTOs.
     */
    Collection<ProductDto> getProductInfo(Collection<String> codes);
}
