/*
 * Converts template stacks to and from their DTO. clone returns a stack whose members, templates
 * and properties are new collections, so changes to the copy's sets do not reach the source.
 */
package com.brarilix.planner.template.cli.model;

import org.mapstruct.Mapper;
import org.springframework.stereotype.Component;

@Component
@Mapper(componentModel = "spring")
public interface TemplateStackMapper {

    TemplateStackDto toTemplateStackDto(TemplateStack templateStack);
    TemplateStack toTemplateStack(TemplateStackDto templateStackDto);

    TemplateStack clone(TemplateStack templateStack);
}
