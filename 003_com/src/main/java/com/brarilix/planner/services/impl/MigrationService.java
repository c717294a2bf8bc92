/*
 * Declares the single entry point that converts a project DTO of any supported version into the
 * current ProjectDto.
 */
package com.brarilix.planner.services.impl;

import com.brarilix.planner.controllers.model.project.BaseProjectDto;
import com.brarilix.planner.controllers.model.project.ProjectDto;

public interface MigrationService {

	ProjectDto migrate(BaseProjectDto dto);

}
