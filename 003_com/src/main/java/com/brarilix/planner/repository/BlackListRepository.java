/*
 * JPA repository for black list rows keyed by integer id. JpaSpecificationExecutor lets
 * BlackListSpecifications filter them.
 */
package com.brarilix.planner.repository;

import com.brarilix.planner.repository.model.BlackList;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface BlackListRepository extends JpaRepository<BlackList, Integer>, JpaSpecificationExecutor<BlackList> {
}
