/*
 * Exposes the global settings over HTTP under /settings: GET returns them, PUT applies a partial
 * update and DELETE resets them. Each endpoint answers with the settings read back from
 * SettingsService after its action, converted to SettingsDto by the mapper. Callers need the
 * MODULE_GLOBAL_SETTINGS authority for all three.
 */
package com.brarilix.suite.settings.controllers;

import com.brarilix.suite.settings.model.Settings;
import com.brarilix.suite.settings.service.SettingsService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Declared on the class, so this one rule guards every endpoint below.
 */
@PreAuthorize("hasAuthority('MODULE_GLOBAL_SETTINGS')")
@RequestMapping("/settings")
@RestController
public class SettingsController {

    private final SettingsService settingsService;
    private final SettingsMapper mapper;

    public SettingsController(
            @Qualifier("settingsMapperImpl") @Autowired SettingsMapper mapper,
            @Autowired SettingsService settingsService) {
        this.mapper = mapper;
        this.settingsService = settingsService;
    }

    @Operation(tags = "Settings", summary = "Get the Brarilix Suite settings object")
    @GetMapping(produces = "application/json")
    public Mono<SettingsDto> getSettings() {
        // Mono.just takes an already computed value, so the settings are read when the method
        // runs, not when the Mono is subscribed.
        return Mono.just(settingsService.getSettings()).map(mapper::toSettingsDto);
    }

    @Operation(tags = "Settings", summary = "Update the Brarilix Suite settings object")
    @PutMapping
    public Mono<SettingsDto> updateSettings(@RequestBody @Valid SettingsDto settingsDto) {
        Settings settings = mapper.fromSettingsDto(settingsDto);
        // Null DTO fields become null model fields, and SettingsServiceImpl skips those, so a body
        // of {"language":"de"} changes only the language.
        settingsService.update(settings);
        return Mono.just(settingsService.getSettings()).map(mapper::toSettingsDto);
    }

    @Operation(tags = "Settings", summary = "Reset the Brarilix Suite settings object")
    @DeleteMapping(produces = "application/json")
    public Mono<SettingsDto> resetSettings() {
        // With SettingsServiceImpl, the read-back after a reset yields the configured defaults.
        settingsService.reset();
        return Mono.just(settingsService.getSettings()).map(mapper::toSettingsDto);
    }

}
