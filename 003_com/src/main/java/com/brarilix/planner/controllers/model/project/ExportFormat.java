package com.brarilix.planner.controllers.model.project;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The schema lists lowercase names, but Enum.valueOf accepts only the uppercase constants.
 */
@Schema(allowableValues = {"cli", "aca", "script"}, type = "String")
public enum ExportFormat {
    CLI, ACA, SCRIPT
}
