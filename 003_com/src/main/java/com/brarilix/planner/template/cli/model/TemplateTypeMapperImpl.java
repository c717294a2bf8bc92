/*
 * Maps a TemplateType constant to its DTO: the id is the constant's name and the display name is
 * its label.
 */
package com.brarilix.planner.template.cli.model;

import org.springframework.stereotype.Component;

@Component
public class TemplateTypeMapperImpl implements TemplateTypeMapper {

    @Override
    public TemplateTypeDto toTemplateTypeDto(TemplateType type) {
        // A null type yields null rather than an empty DTO.
        if ( type == null ) {
            return null;
        }
        TemplateTypeDto templateTypeDto = new TemplateTypeDto();
        templateTypeDto.setId( type.name() );
        templateTypeDto.setDisplayName( type.getDisplayName() );
        return templateTypeDto;
    }
}
