/*
 * Stores the global settings in the Java Preferences user node for this class's package and takes
 * Spring property defaults for keys not stored there. getSettings lays stored values over those
 * defaults, update writes only non-null fields and flushes, and reset deletes the three keys so
 * later reads fall back to the defaults.
 */
package com.brarilix.suite.settings.service;

import com.brarilix.suite.settings.model.Settings;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SettingsServiceImpl implements SettingsService {

    /**
     * Key names inside the preferences node; SHOW_ONLINE_SWITCH holds the changeOnlineAllowed
     * value.
     */
    private final static String ALLOW_ONLINE = "allow-online";
    private final static String SHOW_ONLINE_SWITCH = "change-online-allowed";
    private final static String LANGUAGE = "language";

    private final Preferences prefs;

    private final Boolean allowOnlineDefault;
    private final String languageDefault;
    private final Boolean showOnlineSwitchDefault;

    /**
     * Without settings.online or settings.language the defaults are null; settings.change_online
     * defaults to true.
     */
    public SettingsServiceImpl(
            @Value("${settings.online:#{null}}") Boolean onlineSetting,
            @Value("${settings.change_online:true}") Boolean showOnlineSetting,
            @Value("${settings.language:#{null}}") String languageSetting
    ) {
        prefs = Preferences.userNodeForPackage(SettingsServiceImpl.class);
        this.allowOnlineDefault = onlineSetting;
        this.showOnlineSwitchDefault = showOnlineSetting;
        this.languageDefault = languageSetting;
    }

    @Override
    public Settings getSettings() {
        String allowOnline = prefs.get(ALLOW_ONLINE, null);
        String showOnlineSwitch = prefs.get(SHOW_ONLINE_SWITCH, null);
        String languagePref = prefs.get(LANGUAGE, null);

        Boolean online = allowOnlineDefault;
        Boolean showOnline = showOnlineSwitchDefault;
        String language = languageDefault;

        if (allowOnline != null) {
            // Boolean.valueOf ignores case and gives false for anything but "true", so a stored
            // "yes" reads as false.
            online = Boolean.valueOf(allowOnline);
        }

        if(showOnlineSwitch != null) {
            showOnline = Boolean.valueOf(showOnlineSwitch);
        }

        if(languagePref != null) {
            language = languagePref;
        }

        return new Settings(
                online,
                showOnline,
                language
        );
    }

    @Override
    public void update(Settings settings) {
        // Null fields are skipped, so their stored value or default stays in effect.
        if (settings.getAllowOnline() != null) {
            prefs.put(ALLOW_ONLINE, settings.getAllowOnline().toString());
        }

        if (settings.getChangeOnlineAllowed() != null) {
            prefs.put(SHOW_ONLINE_SWITCH, settings.getChangeOnlineAllowed().toString());
        }

        if(settings.getLanguage() != null) {
            prefs.put(LANGUAGE, settings.getLanguage());
        }

        try {
            // A failed flush is only logged at debug level, and the method still returns normally.
            prefs.flush();
        } catch (BackingStoreException e) {
            log.debug("Could not flush preferences", e);
        }
    }

    @Override
    public void reset() {
        // Removing a key makes getSettings return the property default for it again.
        prefs.remove(ALLOW_ONLINE);
        prefs.remove(SHOW_ONLINE_SWITCH);
        prefs.remove(LANGUAGE);
    }

}
