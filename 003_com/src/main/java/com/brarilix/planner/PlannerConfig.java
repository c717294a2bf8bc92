/*
 * Spring configuration that scans components from this package downward, registers JPA entities
 * from PlannerEntity's package and creates Spring Data repositories from PlannerRepository's
 * package.
 */
package com.brarilix.planner;

import com.brarilix.planner.repository.PlannerRepository;
import com.brarilix.planner.repository.model.PlannerEntity;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@ComponentScan(basePackageClasses = PlannerConfig.class)
@EntityScan(basePackageClasses = PlannerEntity.class)
@EnableJpaRepositories(basePackageClasses = PlannerRepository.class)
public class PlannerConfig {
}
