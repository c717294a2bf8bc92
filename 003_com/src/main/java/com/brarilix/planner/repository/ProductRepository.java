/*
 * JPA repository for products keyed by a string id, with only inherited methods.
 */
package com.brarilix.planner.repository;

import com.brarilix.planner.repository.model.Product;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProductRepository extends JpaRepository<Product, String> {
}
