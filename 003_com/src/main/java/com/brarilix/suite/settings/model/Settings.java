/*
 * Holds the three global settings passed between SettingsService and the mapper; any field may be
 * null.
 */
package com.brarilix.suite.settings.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Settings {

    private Boolean allowOnline;
    private Boolean changeOnlineAllowed;
    private String language;

}
