/*
 * Reactive REST endpoints under /template that pass every call to CliTemplateService, covering
 * template types, template create/read/update/delete and per-device custom CLI details. List
 * endpoints wrap results that are already computed in a Mono. Single-item endpoints map the
 * service's Optional to 200 with a body, or to 404 without one. Request bodies are bean-validated
 * before the service sees them.
 */
package com.brarilix.planner.controllers;

import com.brarilix.planner.template.cli.CliTemplateService;
import com.brarilix.planner.template.cli.model.CliDetailDto;
import com.brarilix.planner.template.cli.model.TemplateDto;
import com.brarilix.planner.template.cli.model.TemplateTypeDto;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@Validated
@RequestMapping("/template")
public class CliTemplateController
{
	@Autowired
	CliTemplateService cliTemplateService;

	@Operation(tags = "Templates", summary = "Get CLI Template Types")
	@GetMapping(path = "/type", produces = MediaType.APPLICATION_JSON_VALUE)
	public Mono<List<TemplateTypeDto>> getTemplateTypes()
	{
		// Mono.just takes a finished value, so the service runs synchronously when the handler is
		// invoked, not when the Mono is subscribed.
		return Mono.just(cliTemplateService.getTemplateTypes());
	}
	
	@Operation(tags = "Templates", summary = "Get All Templates")
	@GetMapping(path = "", produces = MediaType.APPLICATION_JSON_VALUE)
	public Mono<List<TemplateDto>> getTemplates()
	{
		// Copies whatever collection the service returns into an unmodifiable List for the
		// response.
		return Mono.just(cliTemplateService.getAllTemplates().stream().toList());
	}
	
	@Operation(tags= "Templates", summary = "Create a new template")
	@PostMapping(path = "")
	public ResponseEntity<TemplateDto> createTemplate(@Valid @RequestBody TemplateDto templateDto)
	{
		// ResponseEntity.of answers 200 with the created template when the Optional holds one and
		// 404 when it is empty, so an empty result from creation reaches the client as not found.
		return ResponseEntity.of(cliTemplateService.createTemplate(templateDto));
	}
	
	@Operation(tags= "Templates", summary = "Find a template by its Id")
	@GetMapping(path = "{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<TemplateDto> getTemplateById(@PathVariable("id") UUID id)
	{
		return ResponseEntity.of(cliTemplateService.getTemplateById(id));
	}
	
	@Operation(tags= "Templates", summary = "Delete a template")
	@DeleteMapping(path = "{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<UUID> deleteTemplate(@PathVariable("id") UUID id)
	{
		// On success the body is the id handed back by the service.
		return ResponseEntity.of(cliTemplateService.deleteTemplate(id));
	}
	
	@Operation(tags= "Templates", summary = "Update a template")
	@PutMapping(path = "")
	public ResponseEntity<TemplateDto> updateTemplate(@Valid @RequestBody TemplateDto templateDto)
	{
		// The template to change is identified by the validated body, since this mapping has no id
		// in the path.
		return ResponseEntity.of(cliTemplateService.updateTemplate(templateDto));
	}
	
	@Operation(tags= "Templates", summary = "Get custom cli details of a Device by it's Id")
	@GetMapping(path = "device-cli/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<CliDetailDto> getCliDetailOfDevice(@PathVariable("id") UUID id)
	{
		// The path id names a device, not a template; an empty Optional gives 404.
		return ResponseEntity.of(cliTemplateService.getCustomCliOfDevice(id));
	}
	
	@Operation(tags= "Templates", summary = "Update custom cli details of a Device")
	@PutMapping(path = "device-cli")
	public ResponseEntity<CliDetailDto> updateCliDetailOfDevice(@Valid @RequestBody CliDetailDto cliDetailDto)
	{
		// As with the template update, the target device comes from the body rather than the path.
		return ResponseEntity.of(cliTemplateService.updateCustomCliOfDevice(cliDetailDto));
	}
}
