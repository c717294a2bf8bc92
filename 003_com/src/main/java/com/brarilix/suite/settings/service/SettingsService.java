/*
 * Contract for reading, partially updating and resetting the global settings.
 */
package com.brarilix.suite.settings.service;

import com.brarilix.suite.settings.model.Settings;

public interface SettingsService {

    Settings getSettings();

    void update(Settings settings);

    void reset();

}
