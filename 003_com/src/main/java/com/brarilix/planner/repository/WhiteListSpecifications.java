package com.brarilix.planner.repository;

import com.brarilix.planner.repository.model.OptionList;
import com.brarilix.planner.repository.model.Product;
import com.brarilix.planner.repository.model.WhiteList;

import org.springframework.data.jpa.domain.Specification;

public final class WhiteListSpecifications {

    private WhiteListSpecifications() {
    }

    /**
     * White list rows of the product that match the options of a product code.
     */
    public static Specification<WhiteList> validateProductCode(Product product, OptionList optionList) {
        return OptionListSpecifications.matches(product, optionList);
    }
}
