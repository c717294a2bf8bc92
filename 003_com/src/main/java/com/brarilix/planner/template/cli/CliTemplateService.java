/*
 * Declares the operations on CLI templates and on custom CLI details held per device: create,
 * fetch, update and delete for each, the list of template types, and one call that replaces both
 * sets at once. Optional results let a caller tell a missing entry from a found one.
 */
package com.brarilix.planner.template.cli;

import com.brarilix.planner.template.cli.model.CliDetailDto;
import com.brarilix.planner.template.cli.model.TemplateDto;
import com.brarilix.planner.template.cli.model.TemplateTypeDto;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface CliTemplateService {

	public List<TemplateTypeDto> getTemplateTypes();

	public Optional<TemplateDto> createTemplate(TemplateDto templateDto);
	
	public Collection<TemplateDto> getAllTemplates();

	public Optional<TemplateDto> getTemplateById(UUID id);

	public Optional<TemplateDto> updateTemplate(TemplateDto templateDto);

	public Optional<UUID> deleteTemplate(UUID id);

	

	public void deleteAllTemplates();

	/**
	 * Replaces all templates and custom CLIs together; TemplateLayer calls it to load a layer.
	 */
	public void setDefaultTemplatesAndCustomCli(Collection<TemplateDto> temps, Collection<CliDetailDto> customClis);

	public Optional<CliDetailDto> updateCustomCliOfDevice(CliDetailDto cliDetailDto);

	public Optional<CliDetailDto> getCustomCliOfDevice(UUID id);
	
	public Collection<CliDetailDto> getAllCustomCli();
	
	public void deleteCustomClis(Collection<UUID> ids);

	public void deleteAllCustomClis();
}
