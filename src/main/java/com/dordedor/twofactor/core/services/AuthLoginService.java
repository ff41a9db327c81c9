/*
 * Keeps the session mark of a passed second factor and answers whether a user has a TOTP secret.
 * Secrets are looked up through Auth2FAService. login2fa writes the remote user's key, and
 * isLogged compares it with the key in a looked-up wrapper, so a mark made for one user never
 * counts for another.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpSession;

/**
 * Whether a session has passed the second factor: the key of the user who passed it is kept in the
 * session.
 */
@Named
public class AuthLoginService {

    private static final String LOGGED_2FA_ATTRIBUTE = "alpha-auth-2fa-user";

    private final UserManager userManager;
    private final Auth2FAService auth2FAService;

    @Inject
    public AuthLoginService(UserManager userManager, Auth2FAService auth2FAService) {
        this.userManager = userManager;
        this.auth2FAService = auth2FAService;
    }

    public void login2fa(HttpSession session) {
        // Stores the key of the remote user at call time, so it marks the session for whoever is
        // the current user of this request.
        session.setAttribute(LOGGED_2FA_ATTRIBUTE, userManager.getRemoteUser().getUserKey());
    }

    public boolean isLogged(HttpSession session, Auth2FACacheWrapper auth2FA) {
        // No wrapper means false; the equality holds only against a UserKey attribute, which is
        // what login2fa writes.
        return auth2FA != null && auth2FA.getUserKey().equals(session.getAttribute(LOGGED_2FA_ATTRIBUTE));
    }

    /**
     * An unknown username gives a null profile and so false.
     */
    public boolean isUserHave2fa(String username) {
        return getAuth2FA(userManager.getUserProfile(username)) != null;
    }

    public boolean isUserHave2fa() {
        return getAuth2FA(userManager.getRemoteUser()) != null;
    }

    /**
     * Users without a secret are always permitted; users with one only after login2fa in this
     * session.
     */
    public boolean isPermitted(HttpSession session) {
        Auth2FACacheWrapper auth2FA = getAuth2FA(userManager.getRemoteUser());
        return auth2FA == null || isLogged(session, auth2FA);
    }

    private Auth2FACacheWrapper getAuth2FA(UserProfile user) {
        return user == null ? null : auth2FAService.getWrappedEntityByUserKey(user.getUserKey());
    }
}
