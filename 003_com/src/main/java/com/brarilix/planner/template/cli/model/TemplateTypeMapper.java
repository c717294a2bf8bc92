/*
 * MapStruct contract for turning a TemplateType into its DTO form, registered as a Spring bean.
 */
package com.brarilix.planner.template.cli.model;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface TemplateTypeMapper {

    TemplateTypeDto toTemplateTypeDto(TemplateType type);
}
