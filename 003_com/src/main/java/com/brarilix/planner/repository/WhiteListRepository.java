/*
 * JPA repository for white list rows by integer id. Specification support serves
 * WhiteListSpecifications.
 */
package com.brarilix.planner.repository;

import com.brarilix.planner.repository.model.WhiteList;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface WhiteListRepository extends JpaRepository<WhiteList, Integer>, JpaSpecificationExecutor<WhiteList> {
}
