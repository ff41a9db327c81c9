/*
 * Appends to and counts a per-user action log kept as one string in the global plugin settings
 * under "tfa.log." plus the username.
 */
package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.model.LogActionType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * A user's action log, entries "epochMillis,type,ip" joined by ";".
 */
@Named
public class LoggerActionService {

    private static final String LOG_KEY = "tfa.log.";

    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;

    @Inject
    public LoggerActionService(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * synchronized makes the read-append-write atomic for callers of this instance, so two
     * concurrent adds do not lose an entry.
     */
    public synchronized void add(String username, LogActionType type, String ip) {
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        // The ip must contain no "," or ";", or count would split the entry wrongly.
        String entry = System.currentTimeMillis() + "," + type + "," + ip;
        Object log = settings.get(LOG_KEY + username);
        settings.put(LOG_KEY + username, log == null ? entry : log + ";" + entry);
    }

    /**
     * Counts entries of the given type logged at or after sinceMillis; 0 counts them all. Example:
     * "1000,PASS_2FA_FAILED,ip;2000,PASS_2FA_FAILED,ip" with since 1500 gives 1.
     */
    public long count(String username, LogActionType type, long sinceMillis) {
        Object log = pluginSettingsFactory.createGlobalSettings().get(LOG_KEY + username);
        if (log == null) {
            return 0;
        }
        return Arrays.stream(((String) log).split(";"))
                .map(entry -> entry.split(","))
                .filter(entry -> entry[1].equals(type.name()) && Long.parseLong(entry[0]) >= sinceMillis)
                .count();
    }
}
