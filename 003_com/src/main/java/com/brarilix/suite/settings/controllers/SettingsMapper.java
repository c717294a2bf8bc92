/*
 * Declares the two-way conversion between the Settings model and the SettingsDto used by
 * SettingsController.
 */
package com.brarilix.suite.settings.controllers;

import com.brarilix.suite.settings.model.Settings;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface SettingsMapper {

    SettingsDto toSettingsDto(Settings settings);

    Settings fromSettingsDto(SettingsDto settingsDto);

}
