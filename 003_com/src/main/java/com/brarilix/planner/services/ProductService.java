package com.brarilix.planner.services;

import com.brarilix.planner.model.base.product.IntermediateProduct;
import com.brarilix.planner.model.base.product.PortMedium;
import com.brarilix.planner.model.base.product.PortSpeed;
import com.brarilix.planner.model.base.product.PortType;
import com.brarilix.planner.model.base.product.Product;

import java.util.Set;

/**
 * getProductInfo returns null when no product matches the code, so callers need a null check
 * rather than an Optional test.
 */
public interface ProductService {

    /**
     * Searches for the product using the provided code.
     *
     * @param code product code
     * @return first matching product object detail, null if not found.
     */
    Product getProductInfo(String code);

    /**
     * Verifies the product code provided. On successful validation a new
     * product object is created and set with default values.
     *
     * @param code product code of device to be used
     * @param desiredId device id to be used in the new product object
     * @return a new IntermediateProduct object
     */
    IntermediateProduct verifyProductCodeAndGenerateProductObject(String code, String desiredId);

    /**
     * Finds ports by given characteristics.
     *
     * @param product to get the ports from
     * @param speeds to filter for
     * @param mediums to filter for
     * @param types to filter for
     * @return a set of codes that have the same characteristics
     */
    Set<String> findPortsByCharactersitics(Product product, Set<PortSpeed> speeds, Set<PortMedium> mediums, Set<PortType> types);

}
