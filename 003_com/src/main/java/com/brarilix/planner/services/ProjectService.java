/*
 * Declares lookup of a default Project, together with setProject and resetProject operations.
 */
package com.brarilix.planner.services;

import com.brarilix.planner.model.base.topology.Project;

public interface ProjectService {

    Project findDefaultProject();

    void setProject(Project project);

    void resetProject();

}
