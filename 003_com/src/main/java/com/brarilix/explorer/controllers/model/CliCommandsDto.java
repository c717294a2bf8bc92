package com.brarilix.explorer.controllers.model;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * CLI commands to upload to a device, as the text of a file with the given name.
 */
@Data
@NoArgsConstructor
public class CliCommandsDto {

    @NotNull
    private String name;
    @NotNull
    private String commands;
}
