/*
 * Decides whether a user must set up 2FA from the configured force type. "all" forces everyone,
 * "groups" forces members of any listed group, and any other value forces no one.
 */
package com.dordedor.twofactor.core.services;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class Force2FAService {

    private final UserManager userManager;
    private final ConfigurationService configurationService;

    @Inject
    public Force2FAService(UserManager userManager, ConfigurationService configurationService) {
        this.userManager = userManager;
        this.configurationService = configurationService;
    }

    public boolean isForced(UserProfile user) {
        String forceType = configurationService.getForceType();
        // && binds tighter than ||, so group lookups run only for type "groups", and an empty
        // group list then forces no one.
        return "all".equals(forceType) || "groups".equals(forceType) && configurationService.getForceGroups()
                .stream()
                .anyMatch(group -> userManager.isUserInGroup(user.getUserKey(), group));
    }
}
