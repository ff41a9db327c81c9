/*
 * Builds the plugin's configuration once, at construction, by reading auth-config.properties from
 * the context class loader. It parses numeric and text settings and turns URL lists into UrlRecord
 * arrays resolved against the application's relative base url. Comma-separated property values go
 * through getAndHandleAuthConfigProperty, while the fixed lists are built directly with
 * UrlRecordFactory. Every field is final and exposed through Lombok getters; after construction
 * only getBaseUrl still calls ApplicationProperties. A read error surfaces as an unchecked
 * MissingResourceException, so the bean cannot be created.
 */
package com.dordedor.twofactor.core;

import com.dordedor.twofactor.core.dtolayer.dtos.wrapper.UrlRecord;
import com.dordedor.twofactor.core.factory.UrlRecordFactory;
import com.dordedor.twofactor.core.model.URLInfo;
import com.dordedor.twofactor.core.utils.UrlUtils;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * This class handles contextual constants from auth-config.properties and resolves the plugin's URLs
 * against the relative base url of the Atlassian application.
 */
@SuppressWarnings({"UnusedReturnValue", "unused"})
@Slf4j
@Named
@Getter
public class Plugin2FACoreContext {

    // These default limits are public constants rather than values read from the properties file,
    // so callers can use them without an instance.
    public static final int DEFAULT_NUMBER_ATTEMPTS = 3;
    public static final int DEFAULT_LOCKOUT_PERIOD = 15;
    public static final String DEFAULT_PERMISSION_TYPE = "permissionNone";
    public static final String DEFAULT_LIMITATION_TYPE = "permissionLimitationNone";
    private final int defaultKeySize;
    private final int defaultTimeStep;
    private final int defaultRememberMeExpireHours;
    private final String pluginKey;
    private final String wrmResources;
    private final String backupFileName;
    private final String userDecorator;
    private final String defaultForceType;
    private final String defaultAuthLabel;
    private final String defaultResidentKey;
    private final String defaultResourcePath;
    private final String deleteUsernameField;
    private final String defaultForceGroupsList;
    private final String defaultAttestationType;
    private final String defaultUserVerification;
    private final ApplicationProperties applicationProperties;
    private final UrlRecord[] endSecurityUrls;
    private final UrlRecord[] securityPrefixes;
    private final UrlRecord[] serviceDeskForceUrls;
    private final UrlRecord defaultBlacklistNotLogged2fa;
    private final UrlRecord[] defaultUrlBlacklistUnlogged;
    private final UrlRecord[] defaultUrlBlacklistUnlogged2fa;
    private final UrlRecord[] whitelistOnForce;
    private final UrlRecord[] whitelistOnOAuthEnabled;
    private final UrlRecord[] whitelistOnUserEnabled2fa;
    private final UrlRecord[] defaultUrlWhitelistContains;
    private final UrlRecord[] defaultUrlWhitelistPrefixes;

    // Turns a property into UrlRecords: an absent key gives an empty array, a value without a
    // comma gives one record, and otherwise each comma-separated piece becomes its own record, so
    // "/a,/b" gives two. Pieces are passed to UrlRecordFactory untrimmed, and String.split drops
    // trailing empty pieces.
    private UrlRecord[] getAndHandleAuthConfigProperty(String property, String baseUrl, Properties properties) {
        String value = properties.getProperty(property);
        if (value != null) {
            if (value.contains(",")) {
                return Arrays.stream(value.split(","))
                        .map(item -> UrlRecordFactory.autoResolveAndCreateUrlRecord(baseUrl, item))
                        .toArray(UrlRecord[]::new);
            }
            return new UrlRecord[]{UrlRecordFactory.autoResolveAndCreateUrlRecord(baseUrl, value)};
        }
        return new UrlRecord[]{};
    }

    @Inject
    public Plugin2FACoreContext(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
        //detect base url
        try {
            // The relative base url is captured once here, so every path derived below stays fixed
            // for the life of this bean.
            final String baseURL = applicationProperties.getBaseUrl(UrlMode.RELATIVE);
            //load properties file
            Properties properties = new Properties();
            // The try-with-resources closes the classpath stream after loading, whether or not
            // load throws.
            try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream("auth-config.properties")) {
                properties.load(stream);
            }
            // The numeric keys must be present and hold integers. Otherwise Integer.parseInt
            // throws NumberFormatException, which the catch below does not handle, and
            // construction fails.
            defaultKeySize = Integer.parseInt(properties.getProperty("default_key_size"));
            defaultRememberMeExpireHours = Integer.parseInt(properties.getProperty("default_remember_me_expire_hours"));
            pluginKey = properties.getProperty("plugin_key");
            // Built from the base url and a fixed path, not read from the properties file.
            wrmResources = UrlUtils.concatenateUrlParts(baseURL, "/rest/wrm/2.0/resources");
            backupFileName = properties.getProperty("backup_codes");
            userDecorator = properties.getProperty("user_decorator");
            defaultTimeStep = Integer.parseInt(properties.getProperty("default_time_step"));
            defaultForceType = properties.getProperty("default_force_type");
            defaultAuthLabel = properties.getProperty("default_auth_label");
            defaultResidentKey = properties.getProperty("default_resident_key");
            defaultResourcePath = properties.getProperty("default_resource_path");
            deleteUsernameField = properties.getProperty("delete_username_field");
            defaultForceGroupsList = properties.getProperty("default_force_groups_list");
            defaultAttestationType = properties.getProperty("default_attestation_type");
            defaultUserVerification = properties.getProperty("default_user_verification");
            // Unlike the other lists, these records are resolved with a null base url instead of
            // baseURL.
            endSecurityUrls = getAndHandleAuthConfigProperty("end_security_urls", null, properties);
            securityPrefixes = getAndHandleAuthConfigProperty("security_prefixes", baseURL, properties);
            // Combines the 2FA desk configuration page with the service desk customer prefix from
            // URLInfo.
            serviceDeskForceUrls = UrlRecordFactory.autoResolveAndCreateUrlRecords(baseURL, "/plugins/servlet/authplugin/tfaconfigurationdesk", URLInfo.SERVICE_DESK_PAGES_PREFIX);
            // A single record, created directly rather than through the auto-resolving step used
            // for the lists.
            defaultBlacklistNotLogged2fa = UrlRecordFactory.createUrlRecord(baseURL, "/rest/authpluginresources/1.0/");
            defaultUrlBlacklistUnlogged = getAndHandleAuthConfigProperty("default_url_blacklist_unlogged", baseURL, properties);
            defaultUrlBlacklistUnlogged2fa = getAndHandleAuthConfigProperty("default_url_blacklist_unlogged_2fa", baseURL, properties);
            // These whitelists are hard-coded paths, so changing them means editing this
            // constructor rather than auth-config.properties.
            whitelistOnForce = UrlRecordFactory.autoResolveAndCreateUrlRecords(baseURL, "/rest/authpluginresources/1.0/totp_resources/get_qr_image", "rest/authpluginresources/1.0/totp_resources/enable_totp");
            whitelistOnOAuthEnabled = UrlRecordFactory.autoResolveAndCreateUrlRecords(baseURL, "/rest/token-auth/api/", "/download/token-auth/attachments/", "/plugins/servlet/imgFilter", "/rest/analytics/1.0/publish/bulk", "/download/attachments", "/plugins/servlet/applinks/whoami");
            whitelistOnUserEnabled2fa = UrlRecordFactory.autoResolveAndCreateUrlRecords(
                    baseURL,
                    "/rest/authpluginresources/1.0/totp_resources/login",
                    "/rest/authpluginresources/1.0/totp_resources/reserve_key_login",
                    "/rest/authpluginresources/1.0/u2f_resources/login",
                    "/rest/authpluginresources/1.0/tfaservices/logout",
                    "/rest/authpluginresources/1.0/u2f_resources/init_login",
                    "/rest/authpluginresources/1.0/webauth_resources/init_assertion",
                    "/rest/authpluginresources/1.0/logger/add_failed",
                    "/rest/authpluginresources/1.0/webauth_resources/finish_login"
            );
            defaultUrlWhitelistContains = getAndHandleAuthConfigProperty("default_url_whitelist_contains", baseURL, properties);
            defaultUrlWhitelistPrefixes = getAndHandleAuthConfigProperty("default_url_whitelist_prefixes", baseURL, properties);
        } catch (IOException ioException) {
            // The checked IOException is wrapped in an unchecked MissingResourceException, so the
            // constructor needs no throws clause. The original exception is attached as a
            // suppressed exception, not as the cause.
            MissingResourceException exception = new MissingResourceException("Unable to read plugin info from auth-config.properties", Plugin2FACoreContext.class.getName(), null);
            exception.addSuppressed(ioException);
            throw exception;
        }
    }

    /**
     * Returns the application's base url in the given mode.
     */
    public String getBaseUrl(UrlMode urlMode) {
        // Delegates on each call instead of reusing the relative url captured in the constructor,
        // so any UrlMode can be requested.
        return applicationProperties.getBaseUrl(urlMode);
    }

    /**
     * @return the value computed at construction time
     */
    public Optional<UrlRecord[]> getDefaultUrlBlacklistUnlogged2faOptional() {
        // Optional.of cannot fail here because the field always holds an array, possibly empty, so
        // the result is never an empty Optional.
        return Optional.of(defaultUrlBlacklistUnlogged2fa);
    }
}
