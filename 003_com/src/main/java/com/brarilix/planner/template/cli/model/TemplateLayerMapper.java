/*
 * Maps TemplateLayer to and from TemplateLayerDto. The base methods carry the field mappings, and
 * the named default methods wrap them with a null check so they can be selected by name through
 * qualifiedByName.
 */
package com.brarilix.planner.template.cli.model;

import com.brarilix.planner.template.cli.TemplateLayer;
import com.brarilix.planner.template.cli.TemplateLayerDto;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

@Mapper(componentModel = "spring")
public interface TemplateLayerMapper {

    /**
     * All four properties have the same name on both sides, so these entries spell out what
     * MapStruct would also match by name.
     */
    @Mappings({
            @Mapping(target = "templates", source = "templates"),
            @Mapping(target = "templateStacks", source = "templateStacks"),
            @Mapping(target = "customCliOfDevice", source = "customCliOfDevice"),
            @Mapping(target = "id", source = "id")
    })
    TemplateLayerDto toTemplateLayerBaseDto(TemplateLayer templateLayer);

    /**
     * Null gives null here; any other input is delegated to the base mapping.
     */
    @Named("toTemplateLayerDto")
    default TemplateLayerDto toTemplateLayerDto(TemplateLayer templateLayer) {
        if (templateLayer == null) {
            return null;
        }
        return toTemplateLayerBaseDto(templateLayer);
    }

    @Mappings({
            @Mapping(target = "templates", source = "templates"),
            @Mapping(target = "templateStacks", source = "templateStacks"),
            @Mapping(target = "customCliOfDevice", source = "customCliOfDevice"),
            @Mapping(target = "id", source = "id")
    })
    TemplateLayer toTemplateLayerBase(TemplateLayerDto templateLayerDto);

    /**
     * Same null guard as toTemplateLayerDto, applied in the opposite direction.
     */
    @Named("toTemplateLayer")
    default TemplateLayer toTemplateLayer(TemplateLayerDto templateLayerDto) {
        if (templateLayerDto == null) {
            return null;
        }
        return toTemplateLayerBase(templateLayerDto);
    }
}
