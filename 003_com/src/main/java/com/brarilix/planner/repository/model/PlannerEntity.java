/*
 * An empty interface; none of these model classes implement it.
 */
package com.brarilix.planner.repository.model;

public interface PlannerEntity {



}
