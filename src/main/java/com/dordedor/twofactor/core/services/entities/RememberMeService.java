/*
 * Accepts a remember-me cookie when a cookie named tfa-remember-me equals the token stored for the
 * user and that token is younger than the configured expiry in hours.
 */
package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The remember-me cookie, checked against "token,epochMillis of creation" stored for the user.
 */
@Named
public class RememberMeService {

    public static final String COOKIE_NAME = "tfa-remember-me";

    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;
    private final Plugin2FACoreContext pluginContext;

    @Inject
    public RememberMeService(PluginSettingsFactory pluginSettingsFactory, Plugin2FACoreContext pluginContext) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.pluginContext = pluginContext;
    }

    public boolean isValid(HttpServletRequest req, UserKey userKey) {
        Object stored = pluginSettingsFactory.createGlobalSettings().get("tfa.remember." + userKey.getStringValue());
        // No stored token, or a request with no cookies at all, means not remembered.
        if (stored == null || req.getCookies() == null) {
            return false;
        }
        // Index 0 is the token and index 1 the creation time, so the token must not contain a
        // comma.
        String[] tokenAndCreation = ((String) stored).split(",");
        long age = System.currentTimeMillis() - Long.parseLong(tokenAndCreation[1]);
        // The age must be strictly below the limit: with a limit of H hours, a token created H
        // hours ago or earlier fails.
        return age < TimeUnit.HOURS.toMillis(pluginContext.getDefaultRememberMeExpireHours())
                && Arrays.stream(req.getCookies())
                .anyMatch(cookie -> cookie.getName().equals(COOKIE_NAME) && cookie.getValue().equals(tokenAndCreation[0]));
    }
}
