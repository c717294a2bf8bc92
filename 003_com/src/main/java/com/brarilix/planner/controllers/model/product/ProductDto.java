package com.brarilix.planner.controllers.model.product;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A catalogue product; details holds its characteristics and "physical.ports".
 */
@Data
@NoArgsConstructor
public class ProductDto {
    private String productId;
    private String productCode;
    private String name;
    private String description;
    private String image;
    private Map<String, Object> details;
}
