/*
 * MapStruct contract for converting between Template and TemplateDto, registered as a Spring bean.
 */
package com.brarilix.planner.template.cli.model;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface TemplateMapper {

    TemplateDto toTemplateDto(Template template);
    Template toTemplate(TemplateDto templateDto);
}
