/*
 * Holds the template stacks, templates and custom CLIs as one layer, and moves them between that
 * layer and the two services. getTemplateLayer reads all three from the services into a new layer.
 * setDefaultTemplateLayer pushes a layer's stacks and then its templates and custom CLIs back.
 */
package com.brarilix.planner.template.cli;

import com.brarilix.planner.model.base.BaseId;
import com.brarilix.planner.template.cli.model.CliDetailDto;
import com.brarilix.planner.template.cli.model.TemplateDto;
import com.brarilix.planner.template.cli.model.TemplateStackDto;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Getter
@Setter
public class TemplateLayer extends BaseId{
	
	private Collection<TemplateStackDto> templateStacks;

	private Collection<TemplateDto> templates;

	private Collection<CliDetailDto> customCliOfDevice;
	
	@Autowired
	CliTemplateService cliTemplateService;
	
	@Autowired
	TemplateStackService templateStackService;

	
	public TemplateLayer(Collection<TemplateStackDto> templateStackList, Collection<TemplateDto> templateList,
			Collection<CliDetailDto> customCliOfDevices) {
		templateStacks = templateStackList;
		templates = templateList;
		customCliOfDevice = customCliOfDevices;
	}
	
	public TemplateLayer getTemplateLayer() {
		// The result is built with new, so only its three collections are set; its service fields
		// are not injected.
		return new TemplateLayer(
				templateStackService.getAllTemplateStacks(),
				cliTemplateService.getAllTemplates(),
				cliTemplateService.getAllCustomCli()
				);
	}
	
	public void setDefaultTemplateLayer(TemplateLayer templateLayer) {
		// Stacks are loaded before templates and custom CLIs.
		templateStackService.setDefaultTemplateStack(templateLayer.getTemplateStacks());
		cliTemplateService.setDefaultTemplatesAndCustomCli(templateLayer.getTemplates(),templateLayer.getCustomCliOfDevice());
	}
}
