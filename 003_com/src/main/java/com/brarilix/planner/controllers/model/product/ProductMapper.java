/*
 * Maps a product to its DTO, folding the characteristics and port data into one details map. In
 * the other direction, it builds a product from an intermediate product, leaving out
 * characteristics, port data and product code.
 */
package com.brarilix.planner.controllers.model.product;

import com.brarilix.planner.model.base.product.IntermediateProduct;
import com.brarilix.planner.model.base.product.Product;

import java.util.HashMap;
import java.util.Map;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Named;

@Mapper(componentModel = "spring")
public interface ProductMapper {
    @Mapping(target = "details", source = ".", qualifiedByName = "mapDetails")
    ProductDto toProductDto(Product product);

    @Named("mapDetails")
    default Map<String, Object> mapDetails(Product product) {
        // Copies into a new map so the product's own characteristics stay unchanged. The port
        // entry overwrites any characteristic already keyed physical.ports.
        Map<String, Object> map = new HashMap<>(product.getCharacteristics());
        map.put("physical.ports", product.getPortData());
        return map;
    }

    @Mapping(target = "characteristics", ignore = true)
    @Mapping(target = "portData", ignore = true)
    @Mapping(target = "productCode", ignore = true)
    Product toProduct(IntermediateProduct intermediateProduct);
}
