/*
 * Manages CLI template stacks under /stack, with each handler forwarding to the injected
 * TemplateStackService and shaping its result for HTTP. Every handler except the full listing
 * returns through ResponseEntity.of, so an empty Optional from the service answers 404 instead of
 * an empty 200. Stack bodies and member collections carry @Valid before delegation. The @Operation
 * annotations group all endpoints under one OpenAPI tag and give each a short summary.
 */
package com.brarilix.planner.controllers;

import com.brarilix.planner.template.cli.TemplateStackService;
import com.brarilix.planner.template.cli.model.TemplateStackDto;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.validation.Valid;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@Validated
@RequestMapping(path = "/stack")
public class TemplateStackController {

	@Autowired
	TemplateStackService templateStackService;

	@Operation(tags = "Template Stack", summary = "Get All CLI Template Stacks")
	@GetMapping(path = "", produces = MediaType.APPLICATION_JSON_VALUE)
	public Mono<Collection<TemplateStackDto>> getAllStacks() {
		// The service runs as soon as the handler is invoked, not on subscription, because
		// Mono.just wraps a value that is already computed. A null result would make Mono.just
		// throw a NullPointerException.
		return Mono.just(templateStackService.getAllTemplateStacks());
	}

	@Operation(tags = "Template Stack", summary = "Create a new Template Stack")
	@PostMapping(path = "")
	public ResponseEntity<TemplateStackDto> createTemplateStack(@Valid @RequestBody TemplateStackDto templateStackDto) {
		// An empty Optional from createTemplateStack answers 404. Otherwise the response is 200
		// with the returned stack.
		return ResponseEntity.of(templateStackService.createTemplateStack(templateStackDto));
	}

	@Operation(tags = "Template Stack", summary = "Update a Template Stack")
	@PutMapping(path = "")
	public ResponseEntity<TemplateStackDto> updateTemplateStack(@Valid @RequestBody TemplateStackDto templateStackDto) {
		return ResponseEntity.of(templateStackService.updateTemplateStack(templateStackDto));
	}

	@Operation(tags = "Template Stack", summary = "Delete a Template Stack")
	@DeleteMapping(path = "{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<UUID> deleteTemplateStack(@PathVariable("id") UUID id) {
		// Returns the UUID the service hands back, or 404 when its Optional is empty.
		return ResponseEntity.of(templateStackService.deleteTemplateStack(id));
	}

	@Operation(tags = "Template Stack", summary = "Patch members of Template Stack")
	@PatchMapping(path = "{template-stack-id}/members")
	public ResponseEntity<TemplateStackDto> patchMembers(@PathVariable("template-stack-id") UUID templateStackId,
			@Valid @RequestBody Collection<UUID> members) {
		// The body is a bare JSON array of UUIDs. What happens to existing members is decided by
		// patchMembers, and an empty result gives 404.
		return ResponseEntity.of(templateStackService.patchMembers(templateStackId, members));
	}

	@Operation(tags = "Template Stack", summary = "Delete devices from Template Stack")
	@DeleteMapping(path = "members/{device-id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<Set<UUID>> deleteMembersFromTemplateStack(@PathVariable("device-id") UUID deviceId) {
		// Wraps the single device id in a one-element immutable set so the bulk
		// deleteDevicesOfTemplateStack call can be reused. A null result becomes 404 through
		// ofNullable, while an empty set still answers 200.
		return ResponseEntity.of(Optional
				.ofNullable(templateStackService.deleteDevicesOfTemplateStack(Set.of(deviceId))));
	}

	@Operation(tags = "Template Stack", summary = "Get CLI Template Stack by Device Id")
	@GetMapping(path = "/members/{device-id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<TemplateStackDto> getTemplateStackByMemberId(@PathVariable("device-id") UUID deviceId) {
		// Looks up a stack by one of its member device ids. It answers 404 when the service's
		// Optional is empty.
		return ResponseEntity.of(templateStackService.findTemplateStackByMemberId(deviceId));
	}

}
