/*
 * Converts a TemplateLayer and its DTO by copying the collections of templates, template stacks
 * and custom CLI details into new ArrayLists, then copying the id. Both sides hold DTO element
 * types, so the elements are shared rather than converted; only the containers are new. A null
 * collection is left unset rather than replaced with an empty list.
 */
package com.brarilix.planner.template.cli.model;

import com.brarilix.planner.template.cli.TemplateLayer;
import com.brarilix.planner.template.cli.TemplateLayerDto;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class TemplateLayerMapperImpl implements TemplateLayerMapper {

    @Override
    public TemplateLayerDto toTemplateLayerBaseDto(TemplateLayer templateLayer) {
        if (templateLayer == null) {
            return null;
        }
        TemplateLayerDto templateLayerDto = new TemplateLayerDto();
        // A new list keeps later changes to the layer's list from reaching the DTO, but the
        // TemplateDto elements are the same objects.
        Collection<TemplateDto> templates = templateLayer.getTemplates();
        if (templates != null) {
            templateLayerDto.setTemplates(new ArrayList<TemplateDto>(templates));
        }
        Collection<TemplateStackDto> templateStacks = templateLayer.getTemplateStacks();
        if (templateStacks != null) {
            templateLayerDto.setTemplateStacks(new ArrayList<TemplateStackDto>(templateStacks));
        }
        Collection<CliDetailDto> customCliOfDevice = templateLayer.getCustomCliOfDevice();
        if (customCliOfDevice != null) {
            templateLayerDto.setCustomCliOfDevice(new ArrayList<CliDetailDto>(customCliOfDevice));
        }
        // The id is copied whether or not any collection was set, and may be null.
        templateLayerDto.setId(templateLayer.getId());
        return templateLayerDto;
    }

    @Override
    public TemplateLayer toTemplateLayerBase(TemplateLayerDto templateLayerDto) {
        if (templateLayerDto == null) {
            return null;
        }
        Collection<TemplateStackDto> templateStackList = null;
        Collection<TemplateDto> templateList = null;
        Collection<CliDetailDto> customCliOfDevices = null;
        // Built through the three-argument constructor with all nulls, in the order stacks,
        // templates, custom CLI, then filled by the setters below.
        TemplateLayer templateLayer = new TemplateLayer(templateStackList, templateList, customCliOfDevices);
        Collection<TemplateDto> templates = templateLayerDto.getTemplates();
        if (templates != null) {
            templateLayer.setTemplates(new ArrayList<TemplateDto>(templates));
        }
        Collection<TemplateStackDto> templateStacks = templateLayerDto.getTemplateStacks();
        if (templateStacks != null) {
            templateLayer.setTemplateStacks(new ArrayList<TemplateStackDto>(templateStacks));
        }
        Collection<CliDetailDto> customCliOfDevice = templateLayerDto.getCustomCliOfDevice();
        if (customCliOfDevice != null) {
            templateLayer.setCustomCliOfDevice(new ArrayList<CliDetailDto>(customCliOfDevice));
        }
        templateLayer.setId(templateLayerDto.getId());
        return templateLayer;
    }
}
