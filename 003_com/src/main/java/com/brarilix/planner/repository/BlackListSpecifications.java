package com.brarilix.planner.repository;

import com.brarilix.planner.repository.model.BlackList;
import com.brarilix.planner.repository.model.OptionList;
import com.brarilix.planner.repository.model.Product;

import org.springframework.data.jpa.domain.Specification;

public final class BlackListSpecifications {

    private BlackListSpecifications() {
    }

    /**
     * Black list rows of the product that match the options of a product code.
     */
    public static Specification<BlackList> validateProductCode(Product product, OptionList optionList) {
        return OptionListSpecifications.matches(product, optionList);
    }
}
