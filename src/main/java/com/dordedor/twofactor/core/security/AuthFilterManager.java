/*
 * Turns one request into a FilterState through checks in a fixed order, and the first check that
 * decides wins. A session already passed comes first. A user with no secret is then judged only by
 * the force setting. Next come lockout, then the IP list or remember-me cookie, which mark the
 * session as passed on the spot, then the whitelists, the blacklist and finally NOT_LOGGED. URI
 * tests are prefix or substring matches against UrlRecord arrays from the plugin context.
 */
package com.dordedor.twofactor.core.security;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.dtolayer.dtos.wrapper.UrlRecord;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.ClusterService;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.Force2FAService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.FailLogin2FAService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.dordedor.twofactor.core.utils.UrlUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.user.UserProfile;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Decides what the login filter does with a logged-in user who has not passed the second factor.
 */
@Named
public class AuthFilterManager {

    private final Plugin2FACoreContext pluginContext;
    private final IpFilterService ipFilterService;

    @Inject
    public AuthFilterManager(Plugin2FACoreContext pluginContext, IpFilterService ipFilterService) {
        this.pluginContext = pluginContext;
        this.ipFilterService = ipFilterService;
    }

    /**
     * The client address is taken from the first X-Forwarded-For entry, or else from the remote
     * address, and must equal a list entry exactly; an unset list is empty, so nobody matches.
     */
    public boolean isUserInIPList(HttpServletRequest req, String username, ConfigurationService configurationService) {
        return configurationService.getIpWhitelist().contains(ipFilterService.getClientIpAddress(req));
    }

    public FilterState getAuthResult(Auth2FAService auth2FAService,
                                     AuthLoginService authLoginService,
                                     LoggerActionService loggerActionService,
                                     RememberMeService rememberMeService,
                                     IpFilterService ipFilterService,
                                     HttpServletRequest req,
                                     Force2FAService force2FAService,
                                     ConfigurationService configurationService,
                                     FailLogin2FAService failLogin2FAService,
                                     PluginAccessor pluginAccessor,
                                     Auth2FACacheWrapper auth2FA,
                                     UserProfile remoteUser,
                                     ClusterService clusterService,
                                     String requestUri) {
        // Normalizing first means "/ctx//plugins/./servlet" is compared as "/ctx/plugins/servlet"
        // by every prefix and substring check below.
        String uri = UrlUtils.normalizeURL(requestUri);
        // getSession() creates a session when none exists, so login2fa below always has one to
        // write to.
        HttpSession session = req.getSession();
        // A session already marked for this user passes whatever the URI, before lockout or lists
        // are consulted; isLogged is false when auth2FA is null.
        if (authLoginService.isLogged(session, auth2FA)) {
            return FilterState.LOGGED_IN;
        }
        // No stored secret means the user has not set up 2FA, so only the force setting and the
        // force whitelist decide between FORCE and PASS.
        if (auth2FA == null) {
            boolean whitelisted = startsWithAny(uri, pluginContext.getWhitelistOnForce()) || isWhitelisted(uri);
            return force2FAService.isForced(remoteUser) && !whitelisted ? FilterState.FORCE : FilterState.PASS;
        }
        // Lockout is checked before the IP list and remember-me, so a locked user is stopped even
        // from a listed address.
        if (failLogin2FAService.isLocked(remoteUser.getUsername())) {
            return FilterState.LOCKED;
        }
        // Either shortcut marks the session and logs one success with the client address, so later
        // requests end at the first check without logging again.
        if (isUserInIPList(req, remoteUser.getUsername(), configurationService)
                || rememberMeService.isValid(req, remoteUser.getUserKey())) {
            authLoginService.login2fa(session);
            loggerActionService.add(remoteUser.getUsername(), LogActionType.PASS_2FA_SUCCESS,
                    ipFilterService.getClientIpAddress(req));
            return FilterState.LOGGED_IN;
        }
        // Whitelists come before the blacklist, so a URI matching both is let through.
        if (startsWithAny(uri, pluginContext.getWhitelistOnUserEnabled2fa()) || isWhitelisted(uri)) {
            return FilterState.PASS;
        }
        // Only a prefix match counts here; any other URI of a user with a secret who has not
        // passed gives NOT_LOGGED.
        if (uri.startsWith(pluginContext.getDefaultBlacklistNotLogged2fa().getUrl())) {
            return FilterState.NOT_ALLOWED;
        }
        return FilterState.NOT_LOGGED;
    }

    /**
     * The substring checks match anywhere in the URI, so an end-security URL "/logout" also
     * matches "/ctx/logout?x=1".
     */
    private boolean isWhitelisted(String uri) {
        return startsWithAny(uri, pluginContext.getDefaultUrlWhitelistPrefixes())
                || containsAny(uri, pluginContext.getDefaultUrlWhitelistContains())
                || containsAny(uri, pluginContext.getEndSecurityUrls());
    }

    /**
     * True if the URI starts with any record's URL; an empty array gives false.
     */
    private static boolean startsWithAny(String uri, UrlRecord[] records) {
        return Arrays.stream(records).anyMatch(urlRecord -> uri.startsWith(urlRecord.getUrl()));
    }

    /**
     * Same as startsWithAny but matches anywhere in the URI.
     */
    private static boolean containsAny(String uri, UrlRecord[] records) {
        return Arrays.stream(records).anyMatch(urlRecord -> uri.contains(urlRecord.getUrl()));
    }
}
