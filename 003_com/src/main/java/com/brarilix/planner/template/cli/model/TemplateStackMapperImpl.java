/*
 * All three conversions follow one pattern: id and name are copied, and members, templates and
 * properties are copied into new LinkedHashSet or LinkedHashMap instances when they are not null.
 * The result therefore never shares these containers with its source, and the insertion order of
 * members and templates is kept. Property values themselves are not copied, so mutable values
 * inside the map stay shared. clone applies the same copy with TemplateStack on both sides.
 */
package com.brarilix.planner.template.cli.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class TemplateStackMapperImpl implements TemplateStackMapper {

    @Override
    public TemplateStackDto toTemplateStackDto(TemplateStack templateStack) {
        if (templateStack == null) {
            return null;
        }
        TemplateStackDto templateStackDto = new TemplateStackDto();
        templateStackDto.setId( templateStack.getId() );
        templateStackDto.setName( templateStack.getName() );
        // A null member set stays null in the DTO rather than becoming empty.
        Set<UUID> members = templateStack.getMembers();
        if (members != null) {
            templateStackDto.setMembers(new LinkedHashSet<UUID>(members));
        }
        LinkedHashSet<UUID> templates = templateStack.getTemplates();
        if (templates != null) {
            templateStackDto.setTemplates(new LinkedHashSet<UUID>(templates));
        }
        Map<String, Object> properties = templateStack.getProperties();
        if (properties != null) {
            templateStackDto.setProperties(new LinkedHashMap<String, Object>(properties));
        }
        return templateStackDto;
    }

    @Override
    public TemplateStack toTemplateStack(TemplateStackDto templateStackDto) {
        if ( templateStackDto == null ) {
            return null;
        }
        TemplateStack templateStack = new TemplateStack();
        templateStack.setId( templateStackDto.getId() );
        templateStack.setName( templateStackDto.getName() );
        Set<UUID> members = templateStackDto.getMembers();
        if (members != null) {
            // The stack gets its own member set, so later changes to it do not touch the caller's
            // DTO.
            templateStack.setMembers(new LinkedHashSet<UUID>(members));
        }
        LinkedHashSet<UUID> templates = templateStackDto.getTemplates();
        if (templates != null) {
            templateStack.setTemplates(new LinkedHashSet<UUID>(templates));
        }
        Map<String, Object> properties = templateStackDto.getProperties();
        if (properties != null) {
            templateStack.setProperties(new LinkedHashMap<String, Object>(properties));
        }
        return templateStack;
    }

    /**
     * patchMembers relies on this copy: adding members to the clone leaves the stored stack's set
     * untouched until the service puts the clone in its place.
     */
    @Override
    public TemplateStack clone(TemplateStack templateStack) {
        if (templateStack == null) {
            return null;
        }

        TemplateStack copy = new TemplateStack();
        copy.setId(templateStack.getId());
        copy.setName(templateStack.getName());
        Set<UUID> members = templateStack.getMembers();
        if (members != null) {
            copy.setMembers(new LinkedHashSet<UUID>(members));
        }
        LinkedHashSet<UUID> templates = templateStack.getTemplates();
        if (templates != null) {
            copy.setTemplates(new LinkedHashSet<UUID>(templates));
        }
        // A new map, but its values are the same objects as in the source.
        Map<String, Object> properties = templateStack.getProperties();
        if (properties != null) {
            copy.setProperties(new LinkedHashMap<String, Object>(properties));
        }

        return copy;
    }
}
