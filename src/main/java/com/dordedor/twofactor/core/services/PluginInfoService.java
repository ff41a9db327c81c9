/*
 * Reports whether the plugin holds a valid license, asking the license manager on every call.
 */
package com.dordedor.twofactor.core.services;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class PluginInfoService {

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public PluginInfoService(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public boolean isPluginLicensed() {
        // Both an absent license and one whose isValid is false count as unlicensed.
        return pluginLicenseManager.getLicense().map(PluginLicense::isValid).orElse(false);
    }
}
