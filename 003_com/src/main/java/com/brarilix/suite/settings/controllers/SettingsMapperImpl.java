/*
 * Converts Settings and SettingsDto into each other by copying allowOnline, changeOnlineAllowed
 * and language one by one, and a null input gives a null output.
 */
package com.brarilix.suite.settings.controllers;

import com.brarilix.suite.settings.model.Settings;

import org.springframework.stereotype.Component;

@Component
public class SettingsMapperImpl implements SettingsMapper {

    @Override
    public SettingsDto toSettingsDto(Settings settings) {
        // A null model gives null, not an empty DTO.
        if (settings == null) {
            return null;
        } else {
            SettingsDto settingsDto = new SettingsDto();

            settingsDto.setAllowOnline(settings.getAllowOnline());
            settingsDto.setChangeOnlineAllowed(settings.getChangeOnlineAllowed());
            settingsDto.setLanguage(settings.getLanguage());

            return settingsDto;
        }
    }

    @Override
    public Settings fromSettingsDto(SettingsDto settingsDto) {
        if (settingsDto == null) {
            return null;
        } else {
            Settings settings = new Settings();

            // Null values are copied as null, and SettingsServiceImpl's update treats them as no
            // change for that field.
            settings.setAllowOnline(settingsDto.getAllowOnline());
            settings.setChangeOnlineAllowed(settingsDto.getChangeOnlineAllowed());
            settings.setLanguage(settingsDto.getLanguage());

            return settings;
        }
    }
}
