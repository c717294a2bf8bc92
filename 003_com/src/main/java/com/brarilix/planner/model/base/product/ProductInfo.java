/*
 * Holds a product's identifying and display fields, and equality and hashing compare only
 * productId.
 */
package com.brarilix.planner.model.base.product;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * General product Info comprehenze
 */@Data
 @EqualsAndHashCode(onlyExplicitlyIncluded = true)
 public class ProductInfo {
   @EqualsAndHashCode.Include
   String productId;
   String productCode;
   String description;
   String name;
   String image;
 }
