/*
 * Queries on the choices of a product's options. Each query matches product, option and code, and
 * returns a single string or null.
 */
package com.brarilix.planner.repository;

import com.brarilix.planner.repository.model.Choice;
import com.brarilix.planner.repository.model.Option;
import com.brarilix.planner.repository.model.Product;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ChoiceRepository extends JpaRepository<Choice, String> {

    /**
     * Name of the choice a code segment selects for one option of a product. The result is null
     * when no choice matches.
     */
    @Query("select c.choiceName from Choice c where c.productId = :product and c.optionId = :option and c.choiceCode = :code")
    String getChoiceNameByProductIdOptionIdChoiceCode(@Param("product") Product product, @Param("option") Option option,
            @Param("code") String code);

    /**
     * Returns the given code itself when a matching choice exists and null otherwise. More than
     * one matching row makes the single-string result fail.
     */
    @Query("select c.choiceCode from Choice c where c.productId = :product and c.optionId = :option and c.choiceCode = :code")
    String findAllByProductId(@Param("product") Product product, @Param("option") Option option,
            @Param("code") String code);
}
