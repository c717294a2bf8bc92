/*
 * Product lookups under /product, keyed by product code and answered by ProductMgmtService: one
 * product's data, its image, or the data for several codes at once.
 */
package com.brarilix.planner.controllers;

import com.brarilix.planner.controllers.model.product.ProductDto;
import com.brarilix.planner.controllers.model.product.ProductImageDto;
import com.brarilix.planner.services.ProductMgmtService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping(path = "/product")
public class ProductController
{
	@Autowired
	ProductMgmtService service;

	/**
	 * The path segment is the product code and is passed unchanged to the single-code overload of
	 * getProductInfo.
	 */
	@GetMapping(path = "/{code}")
	public ProductDto getProduct(@PathVariable("code") String productCode)
	{
		return service.getProductInfo(productCode);
	}

	@GetMapping(path = "/{code}/image")
	public ProductImageDto getProductImage(
			@PathVariable("code") String productCode)
	{
		return service.getProductImage(productCode);
	}

	/**
	 * The codes travel as a JSON array in the body, e.g. ["A1","B2"], and the Collection overload
	 * of getProductInfo answers all of them in one call.
	 */
	@PostMapping(produces = "application/json")
	public Collection<ProductDto> getProducts(
			@RequestBody Collection<String> productCodes)
	{
		return service.getProductInfo(productCodes);
	}
}
