package com.brarilix.planner.repository;

/**
 * Marks the package of the planner's repositories, which PlannerConfig scans.
 */
public interface PlannerRepository {
}
