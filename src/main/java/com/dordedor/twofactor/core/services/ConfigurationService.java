/*
 * Reads the force type, force groups and IP whitelist from the global plugin settings, falling
 * back to plugin-context defaults. List settings are comma-separated strings that split turns into
 * lists.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The administrator's settings, with the defaults of auth-config.properties.
 */
@Named
public class ConfigurationService {

    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;
    private final Plugin2FACoreContext pluginContext;

    @Inject
    public ConfigurationService(PluginSettingsFactory pluginSettingsFactory, Plugin2FACoreContext pluginContext) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.pluginContext = pluginContext;
    }

    public String getForceType() {
        return get("tfa.force_type", pluginContext.getDefaultForceType());
    }

    public List<String> getForceGroups() {
        return split(get("tfa.force_groups", pluginContext.getDefaultForceGroupsList()));
    }

    public List<String> getIpWhitelist() {
        // With no default, an unset whitelist yields an empty list.
        return split(get("tfa.ip_whitelist", ""));
    }

    /**
     * Settings are read afresh on each call, so a change applies to the next request; a stored
     * value must be a String for the cast.
     */
    private String get(String key, String defaultValue) {
        Object value = pluginSettingsFactory.createGlobalSettings().get(key);
        return value == null ? defaultValue : (String) value;
    }

    private static List<String> split(String value) {
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(item -> !item.isEmpty())
                .collect(Collectors.toList());
    }
}
