/*
 * Export choices; the lowercase constant names match the schema's allowed strings.
 */
package com.brarilix.planner.controllers.model.project;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(allowableValues = {"cli", "aca", "script"}, type = "String")
public enum ExportFormat {
    cli, aca, script
}
