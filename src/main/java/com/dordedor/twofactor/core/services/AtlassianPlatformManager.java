/*
 * Defines per-platform hooks whose defaults fit a platform without service desk: email search is
 * supported, no url is shared, and every request is forced to the user 2FA configuration page.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.model.URLInfo;

import javax.annotation.Nonnull;

/**
 * Interface for manage specific platform configuration such as JIRA, Confluence, etc
 */
public interface AtlassianPlatformManager {

    default boolean isJiraServiceDeskEnabled() {
        return false;
    }

    default boolean isSupportSearchingByEmail() {
        return true;
    }

    default boolean isSharedResource(@Nonnull String url) {
        return false;
    }

    default String getForcePage(@Nonnull String requestUri) {
        return URLInfo.TFA_USER_CONFIG_PAGE;
    }
}
