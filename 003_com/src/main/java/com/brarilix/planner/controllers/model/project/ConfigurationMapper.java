/*
 * Turns a configuration into its DTO, rendering the command list as the text content.
 */
package com.brarilix.planner.controllers.model.project;

import com.brarilix.planner.model.base.CLICommand;
import com.brarilix.planner.model.base.Configuration;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(componentModel = "spring")
public interface ConfigurationMapper {

    @Mapping(target = "content", source = "commands")
    ConfigurationDto toConfigurationDto(Configuration configuration);

    /**
     * Joins each command's CLI string with newlines, skipping null commands and null strings. A
     * null or empty list gives an empty string. For example, commands rendering to a, null and b
     * give "a\nb".
     */
    default String map(List<CLICommand> value) {
        return value == null ? "" : value.stream()
                .filter(Objects::nonNull)
                .map(CLICommand::toCliString)
                .filter(Objects::nonNull)
                .collect(Collectors.joining("\n"));
    }
}
