/*
 * Maps catalogue products: Product to its DTO with all fields plus details from mapDetails, and
 * IntermediateProduct to Product with id, description, name and image.
 */
package com.brarilix.planner.controllers.model.product;

import com.brarilix.planner.model.base.product.IntermediateProduct;
import com.brarilix.planner.model.base.product.Product;

import org.springframework.stereotype.Component;

@Component
public class ProductMapperImpl implements ProductMapper {

  @Override
  public ProductDto toProductDto(Product product) {
    if ( product == null ) {
      return null;
    }

    ProductDto productDto = new ProductDto();

    // details come from mapDetails, called with the whole product rather than one field.
    productDto.setDetails( mapDetails( product ) );
    productDto.setProductId( product.getProductId() );
    productDto.setProductCode( product.getProductCode() );
    productDto.setName( product.getName() );
    productDto.setDescription( product.getDescription() );
    productDto.setImage( product.getImage() );

    return productDto;
  }

  @Override
  public Product toProduct(IntermediateProduct intermediateProduct) {
    if ( intermediateProduct == null ) {
      return null;
    }

    Product product = new Product();

    // No productCode is set here; the result keeps whatever Product's constructor gives.
    product.setProductId( intermediateProduct.getProductId() );
    product.setDescription( intermediateProduct.getDescription() );
    product.setName( intermediateProduct.getName() );
    product.setImage( intermediateProduct.getImage() );

    return product;
  }
}
