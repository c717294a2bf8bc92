package com.brarilix.planner.repository;

import com.brarilix.planner.repository.model.OptionList;
import com.brarilix.planner.repository.model.Product;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.data.jpa.domain.Specification;

/**
 * Shared by the white and black list: rows of the product whose options equal every option the
 * code has. Options the code does not have (null) are not compared.
 */
final class OptionListSpecifications {

    static final int OPTION_COUNT = 25;

    private OptionListSpecifications() {
    }

    static <T> Specification<T> matches(Product product, OptionList optionList) {
        BeanWrapperImpl options = new BeanWrapperImpl(optionList);
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("productId"), product));
            for (int i = 1; i <= OPTION_COUNT; i++) {
                Object value = options.getPropertyValue("option" + i);
                if (value != null) {
                    predicates.add(cb.equal(root.get("optionList").get("option" + i), value));
                }
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
