/*
 * Converts between Template and TemplateDto by copying id, type, name, content and description one
 * by one. Null input gives null output. All five are plain field copies with no defaults or
 * checks.
 */
package com.brarilix.planner.template.cli.model;

import org.springframework.stereotype.Component;

@Component
public class TemplateMapperImpl implements TemplateMapper {

    @Override
    public TemplateDto toTemplateDto(Template template) {
        if (template == null) {
            return null;
        }
        TemplateDto templateDto = new TemplateDto();
        templateDto.setId( template.getId() );
        templateDto.setType( template.getType() );
        templateDto.setName( template.getName() );
        templateDto.setContent( template.getContent() );
        templateDto.setDescription( template.getDescription() );
        return templateDto;
    }

    @Override
    public Template toTemplate(TemplateDto templateDto) {
        if ( templateDto == null ) {
            return null;
        }
        // The setter order differs from toTemplateDto but copies the same five fields.
        Template template = new Template();
        template.setId( templateDto.getId() );
        template.setContent( templateDto.getContent() );
        template.setType( templateDto.getType() );
        template.setName( templateDto.getName() );
        template.setDescription( templateDto.getDescription() );
        return template;
    }
}
