/*
 * Keeps each user's TOTP secret in the global plugin settings under "tfa.secret." plus the user
 * key string. A missing setting means the user has no 2FA.
 */
package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class Auth2FAService {

    private static final String SECRET_KEY = "tfa.secret.";

    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;

    @Inject
    public Auth2FAService(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public Auth2FACacheWrapper getWrappedEntityByUserKey(UserKey userKey) {
        // For key "alice" this reads "tfa.secret.alice"; the value must be a String for the cast.
        Object secret = pluginSettingsFactory.createGlobalSettings().get(SECRET_KEY + userKey.getStringValue());
        return secret == null ? null : new Auth2FACacheWrapper(userKey, (String) secret);
    }

    public void removeByUserKey(UserKey userKey) {
        // Afterwards getWrappedEntityByUserKey returns null for this key, so AuthLoginService
        // treats the user as having no 2FA.
        pluginSettingsFactory.createGlobalSettings().remove(SECRET_KEY + userKey.getStringValue());
    }
}
