/*
 * Holds the plugin's fixed servlet and service desk paths as application-relative constants;
 * SERVICE_DESK_PAGES is the prefix with "portal" appended.
 */
package com.dordedor.twofactor.core.model;

import lombok.experimental.UtilityClass;

@UtilityClass
public class URLInfo {

    public static final String TFA_LOGIN_PAGE = "/plugins/servlet/authplugin/authlogin";
    public static final String TFA_USER_CONFIG_PAGE = "/plugins/servlet/authplugin/tfaconfiguration";
    public static final String TFA_USER_LOCKED_PAGE = "/plugins/servlet/authplugin/locked";
    public static final String SERVICE_DESK_PAGES_PREFIX = "/servicedesk/customer/";
    public static final String SERVICE_DESK_PAGES = SERVICE_DESK_PAGES_PREFIX + "portal";
}
