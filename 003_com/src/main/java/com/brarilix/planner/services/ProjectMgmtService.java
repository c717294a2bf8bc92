/*
 * Declares get, set and reset of a ProjectDto, a boolean feature check on one, and reading from a
 * BaseProjectDto.
 */
package com.brarilix.planner.services;

import com.brarilix.planner.controllers.model.project.BaseProjectDto;
import com.brarilix.planner.controllers.model.project.ProjectDto;

public interface ProjectMgmtService {

	ProjectDto getProject();

	void setProject(ProjectDto projectDto);

	boolean checkProjectFeatures(ProjectDto projectDto);

	ProjectDto read(BaseProjectDto baseProjectDto);

	ProjectDto resetProject();
}
