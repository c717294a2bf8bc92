package com.brarilix.planner.repository;

import com.brarilix.planner.repository.model.Option;
import com.brarilix.planner.repository.model.Product;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OptionRepository extends JpaRepository<Option, String> {

    /**
     * The options of a product in code order, so they cut the product code into its segments.
     */
    @Query("select o from Option o where o.productId = :product order by o.optionSequence")
    List<Option> getAllOptionOfProductId(@Param("product") Product product);
}
