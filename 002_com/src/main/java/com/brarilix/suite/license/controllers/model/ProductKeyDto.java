/*
 * Holds a product key as Jackson reads or writes it in JSON, with Lombok @Data supplying
 * accessors, equals, hashCode and toString. The nested wrapper classes mirror the JSON nesting
 * from item down to product.
 */
package com.brarilix.suite.license.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class ProductKeyDto {
    @JsonProperty
    String pkId;
    /**
     * All dates stay raw strings; no format is parsed or checked here.
     */
    @JsonProperty
    String creationDate;
    @JsonProperty
    String lastModifiedDate;
    @JsonProperty
    String startDate;
    @JsonProperty
    ExpiryDto expiry;

    @JsonProperty
    public String id;

    @JsonProperty
    Integer totalQuantity;
    @JsonProperty
    Integer availableQuantity;

    @JsonProperty
    Integer splittedQuantity;
    @JsonProperty
    String activationMethod;
    @JsonProperty
    Integer fixedQuantity;

    @JsonProperty
    String  state;

    @JsonProperty
    ItemWrapperDto  item;

    @JsonProperty
    ItemProductFeaturesWrapperDto itemProductFeatures;

    /**
     * Reaching the product walks item, itemProduct, then product, and any link stays null if
     * absent.
     */
    @Data
    public static class ItemWrapperDto{
        @JsonProperty
        ItemDto itemProduct;
        @Data
        @NoArgsConstructor
        public static class ItemDto{
            @JsonProperty
            ProductDto product;
        }
    }

}
