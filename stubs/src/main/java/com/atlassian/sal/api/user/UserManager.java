// Stand-in for the host's API.
package com.atlassian.sal.api.user;

/**
 * Only four of SAL UserManager's methods.
 */
public interface UserManager {

    UserProfile getRemoteUser();

    UserProfile getUserProfile(String username);

    boolean isUserInGroup(UserKey userKey, String group);

    boolean isAdmin(UserKey userKey);
}
