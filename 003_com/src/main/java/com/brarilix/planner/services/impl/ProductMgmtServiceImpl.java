/*
 * Serves product information and product pictures for controllers. Product info comes from
 * ProductService and is mapped to DTOs. Pictures are read from classpath folders chosen by the
 * code prefix, with a retry without a ".XX" suffix. Any failure in the specific lookup falls back
 * to a generic picture, flagged in the result.
 */
package com.brarilix.planner.services.impl;

import com.brarilix.planner.controllers.model.product.ProductDto;
import com.brarilix.planner.controllers.model.product.ProductImageDto;
import com.brarilix.planner.controllers.model.product.ProductMapper;
import com.brarilix.planner.services.ProductMgmtService;
import com.brarilix.planner.services.ProductService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Collection;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProductMgmtServiceImpl implements ProductMgmtService {

    /**
     * Codes starting with this prefix use the BRS image folder, and all other codes use the GRS
     * folder.
     */
    final String brsPrefix = "BRS";

    @Autowired
    ProductMapper mapper;

    @Autowired
    ProductService service;

    @Autowired
    CharacteristicsMgmtServiceImpl characteristicsMgmtService;

    @Override
    public ProductDto getProductInfo(String productCode) {
        return mapper.toProductDto(service.getProductInfo(productCode));
    }

    private boolean isBRS(String productCode) {
        return productCode.startsWith(brsPrefix);
    }

    private byte[] getResourceContent(String resourcePath) {
        // The leading slash resolves the path from the classpath root. A missing resource and a
        // read IOException both yield null, and try-with-resources closes the stream in either
        // case.
        InputStream stream = getClass().getResourceAsStream(resourcePath);
        if (stream == null) {
            return null;
        }
        try (stream) {
            return stream.readAllBytes();
        } catch (IOException e) {}
        return null;
    }

    private String encodeToDataUrl(byte[] content) {
        // The MIME type is always image/jpg. A null content makes encodeToString throw, which
        // getProductImage catches to fall back to the generic image.
        return "data:image/jpg;base64," + Base64.getEncoder().encodeToString(content);
    }

    @Override
    public ProductImageDto getProductImage(String productCode) {
        String brsImagesPath = "/device-images/BRS/";
        String grsImagesPath = "/device-images/GRS/";
        String genericImageFileName = "generic.jpg";
        String imageExtension = ".jpg";

        String imageFileName = productCode + imageExtension;
        String imagesFolderPath = isBRS(productCode) ? brsImagesPath : grsImagesPath;
        try {
            byte[] imageContent = getResourceContent(imagesFolderPath + imageFileName);
            // TODO: hardcoded workaround to solve problem with .XX devices
            if (imageContent == null) {
                // For example, "BRS20.XX" is retried as "BRS20.jpg"; a code without the suffix is
                // retried under the same name.
                if(productCode.endsWith(".XX")) {
                    imageFileName = productCode.substring(0, productCode.length() - 3) + imageExtension;
                }
                imageContent = getResourceContent(imagesFolderPath + imageFileName);
            }
            // The false flag marks a product-specific image; the generic fallback below sets it to
            // true.
            return new ProductImageDto(encodeToDataUrl(imageContent), false);
        } catch (Exception e) {
            return new ProductImageDto(encodeToDataUrl(getResourceContent(imagesFolderPath + genericImageFileName)), true);
        }
    }

    @Override
    public Collection<ProductDto> getProductInfo(Collection<String> productCodes) {
        // A null collection gives an empty list; otherwise each code is looked up separately, in
        // input order.
        return Stream.ofNullable(productCodes).flatMap(Collection::stream).map(this::getProductInfo).toList();
    }

}
