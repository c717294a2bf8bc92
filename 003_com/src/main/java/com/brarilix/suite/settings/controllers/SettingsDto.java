/*
 * Request and response body of the settings endpoints; any field may be null, and
 * SettingsServiceImpl does not write a null field on update.
 */
package com.brarilix.suite.settings.controllers;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SettingsDto {

    @Nullable
    private Boolean allowOnline;

    @Nullable
    private Boolean changeOnlineAllowed;

    @Nullable
    private String language;

}
