/*
 * Drives the FilterService entry points through a host application context with base url /ctx,
 * mock requests and responses, and shared global plugin settings. Each test builds requests with a
 * user in the session, runs one entry point, and checks the redirect, the chain, the session or
 * the stored settings. Settings written during a test stay visible to later calls in the same
 * context, which the lockout, remember-me and delete tests depend on.
 */
package com.dordedor.twofactor.core;

import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.URLInfo;
import com.dordedor.twofactor.core.services.AtlassianPlatformManager;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.servlets.FilterService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import host.Host;
import host.HostUserManager;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

class FilterServiceTest {

    /**
     * Base32 TOTP secret given to one user through the settings in context(); the mobile test
     * derives its codes from it.
     */
    static final String SECRET = "JBFHX9CSUMMI2IFV";
    /**
     * Prefix of the redirect to the 2FA login page; tests append the encoded target.
     */
    static final String LOGIN_PAGE = "/ctx/plugins/servlet/authplugin/authlogin?targetUrl=";

    /**
     * Optional::empty yields no license, so this default context is unlicensed.
     */
    ApplicationContext context = context(Optional::empty);
    FilterService filterService = context.getBean(FilterService.class);
    /**
     * The same global settings object the services read, so putting a value here changes their
     * behaviour at once.
     */
    PluginSettings settings = context.getBean(PluginSettingsFactory.class).createGlobalSettings();
    /**
     * Replaced on each login() call, so it holds the response of the last call.
     */
    MockHttpServletResponse response = new MockHttpServletResponse();

    static ApplicationContext context(PluginLicenseManager pluginLicenseManager) {
        Properties properties = new Properties();
        // Each user entry ends with the user's group, which the force tests use. The setting entry
        // stores the secret under "tfa.secret." plus that user, and only this user has one.
        properties.putAll(Map.of("base.url", "/ctx", "user.admin", "pw,jira-administrators", "user.alice", "pw,developers",
                "user.bob", "pw,developers", "setting.tfa.secret.alice", SECRET));
        return Host.createContext(properties, pluginLicenseManager);
    }

    static MockHttpServletRequest request(String method, String uri, String user) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        // The host takes the session attribute as the logged-in user; null means nobody.
        request.getSession().setAttribute(HostUserManager.SESSION_USER, user);
        // Registers the request as current, so the host sees the user set above as the remote
        // user.
        HostUserManager.setCurrentRequest(request);
        return request;
    }

    // "pass" when the chain went on, else where the user was sent (null: stopped)
    String login(MockHttpServletRequest request, boolean readOnly) throws Exception {
        // A fresh response per call means the redirect read below comes from this call only.
        response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filterService.doLoginFilter(request, response, chain, readOnly);
        // MockFilterChain records the request only when the filter passes it on.
        return chain.getRequest() != null ? "pass" : response.getRedirectedUrl();
    }

    @Test
    void resolvesConfigurationAgainstBaseUrl() {
        Plugin2FACoreContext pluginContext = context.getBean(Plugin2FACoreContext.class);
        // 30-second steps, the same step the mobile test divides by.
        assertEquals(30, pluginContext.getDefaultTimeStep());
        assertEquals("/ctx/rest/wrm/2.0/resources", pluginContext.getWrmResources());
        // A relative default prefix is joined to the base url.
        assertEquals("/ctx/plugins/servlet/authplugin/", pluginContext.getDefaultUrlWhitelistPrefixes()[0].getUrl());
        // End-security URLs stay relative, which suits the substring match in AuthFilterManager.
        assertEquals("/logout", pluginContext.getEndSecurityUrls()[0].getUrl());
    }

    @Test
    void platformDefaults() {
        AtlassianPlatformManager platformManager = context.getBean(AtlassianPlatformManager.class);
        assertEquals(URLInfo.TFA_USER_CONFIG_PAGE, platformManager.getForcePage("/ctx/secure/a"));
        assertFalse(platformManager.isSharedResource("/ctx/secure/a") || platformManager.isJiraServiceDeskEnabled());
    }

    @Test
    void loginFilterSendsUserWithout2faPassToLoginPage() throws Exception {
        MockHttpServletRequest request = request("GET", "/ctx/secure/a", "alice");
        request.setQueryString("a=1");
        // "/ctx/secure/a?a=1" minus "/ctx" gives "/secure/a?a=1", encoded as the target.
        assertEquals(LOGIN_PAGE + "%2Fsecure%2Fa%3Fa%3D1", login(request, false));
        // The login page itself is whitelisted, so the user can reach it.
        assertEquals("pass", login(request("GET", "/ctx/plugins/servlet/authplugin/authlogin", "alice"), false));
        // Resource downloads pass without a passed second factor.
        assertEquals("pass", login(request("GET", "/ctx/download/resources/app.js", "alice"), false));
        // This path is stopped without a redirect: null from login().
        assertNull(login(request("GET", "/ctx/rest/authpluginresources/1.0/x", "alice"), false));
        // A user with no secret passes while 2FA is not forced.
        assertEquals("pass", login(request("GET", "/ctx/secure/a", "bob"), false));
    }

    @Test
    void loginFilterForcesSetUpUnlessReadOnlyOrWhitelisted() throws Exception {
        // Forces set-up for the developers group only.
        settings.put("tfa.force_type", "groups");
        settings.put("tfa.force_groups", "developers");
        // A forced user is sent to the set-up page with the encoded target.
        assertEquals("/ctx" + URLInfo.TFA_USER_CONFIG_PAGE + "?targetUrl=%2Fsecure%2Fa",
                login(request("GET", "/ctx/secure/a", "bob"), false));
        // Read-only mode lets the forced user through.
        assertEquals("pass", login(request("GET", "/ctx/secure/a", "bob"), true));
        // The QR image path stays reachable so that the forced user can finish set-up.
        assertEquals("pass", login(request("GET", "/ctx/rest/authpluginresources/1.0/totp_resources/get_qr_image",
                "bob"), false));
        // The administrator is not in a forced group and passes.
        assertEquals("pass", login(request("GET", "/ctx/secure/a", "admin"), false));
    }

    @Test
    void loginFilterLocksBeforeIpListAndIpListPassesTheSession() throws Exception {
        // The spaces around entries are removed by ConfigurationService.split.
        settings.put("tfa.ip_whitelist", "10.1.1.1, 10.2.2.2");
        MockHttpServletRequest request = request("GET", "/ctx/rest/authpluginresources/1.0/x", "alice");
        request.addHeader("X-Forwarded-For", "10.2.2.2, 127.0.0.1");
        // The listed address marks the session, so even the path that otherwise stops passes.
        assertEquals("pass", login(request, false));
        request.setRequestURI("/ctx/secure/a");
        request.removeHeader("X-Forwarded-For");
        // With no header the mock remote address is used, which is not listed, yet the session
        // mark still passes the request.
        assertEquals("pass", login(request, false));
        LoggerActionService loggerActionService = context.getBean(LoggerActionService.class);
        // Only the first request logged a success; the second ended at the session check.
        assertEquals(1, loggerActionService.count("alice", LogActionType.PASS_2FA_SUCCESS, 0));

        // Three recent failures reach the lockout count this test relies on.
        for (int attempt = 0; attempt < 3; attempt++) {
            loggerActionService.add("alice", LogActionType.PASS_2FA_FAILED, "127.0.0.1");
        }
        request = request("GET", "/ctx/secure/a", "alice");
        // A new request brings a new session, and the address is listed, yet the lock check runs
        // first.
        request.setRemoteAddr("10.1.1.1");
        assertEquals("/ctx/plugins/servlet/authplugin/locked", login(request, false));
    }

    @Test
    void loginFilterTakesUnexpiredRememberMeCookie() throws Exception {
        MockHttpServletRequest request = request("GET", "/ctx/secure/a", "alice");
        // The remember-me cookie holds the token stored below.
        request.setCookies(new Cookie("tfa-remember-me", "token"));
        // A token 721 hours old is past the expiry the test relies on, so the user goes to the
        // login page.
        settings.put("tfa.remember.alice", "token," + (System.currentTimeMillis() - 721 * 3_600_000L));
        assertEquals(LOGIN_PAGE + "%2Fsecure%2Fa", login(request, false));
        // A token created now is valid and passes the session.
        settings.put("tfa.remember.alice", "token," + System.currentTimeMillis());
        assertEquals("pass", login(request, false));
    }

    @Test
    void deletingUserResetsTotpForAdministratorWithXsrfToken() throws Exception {
        // A non-administrator who passes the XSRF check still cannot reset the secret.
        MockHttpServletRequest request = request("POST", "/ctx/secure/admin/user/DeleteUser.jspa", "bob");
        request.setParameter("name", "alice");
        request.setParameter("atl_token", "t");
        request.setCookies(new Cookie("atlassian.xsrf.token", "t"));
        filterService.doDeleteUserFilter(request, response, new MockFilterChain());
        // The secret is unchanged after the non-administrator's attempt.
        assertEquals(SECRET, settings.get("tfa.secret.alice"));

        // Switches the same session to the administrator, then breaks the token match.
        request.getSession().setAttribute(HostUserManager.SESSION_USER, "admin");
        request.setCookies(new Cookie("atlassian.xsrf.token", "other"));
        filterService.doDeleteUserFilter(request, response, new MockFilterChain());
        // A token mismatch keeps the secret even for the administrator.
        assertEquals(SECRET, settings.get("tfa.secret.alice"));

        // The no-check header skips the token match, so the reset goes through.
        request.addHeader("X-Atlassian-Token", "no-check");
        filterService.doDeleteUserFilter(request, response, new MockFilterChain());
        assertNull(settings.get("tfa.secret.alice"));
    }

    @Test
    void mobileLoginChecksCodeOnlyWhenLicensed() throws Exception {
        // Computes the expected code the way TotpService does, for the current 30-second step.
        byte[] hash = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, new Base32().decode(SECRET))
                .hmac(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array());
        // hash[19] is the last byte of the 20-byte HMAC-SHA1. The one-step tolerance covers a step
        // change between here and the check.
        int code = (ByteBuffer.wrap(hash, hash[19] & 0xf, 4).getInt() & 0x7fffffff) % 1_000_000;
        for (boolean licensed : new boolean[]{false, true}) {
            // A new context per license state; the lambda yields a license whose isValid returns
            // true.
            filterService = context(licensed ? () -> Optional.of(() -> true) : Optional::empty).getBean(FilterService.class);
            for (boolean valid : new boolean[]{false, true}) {
                MockHttpServletRequest request = request("POST", "/ctx/login.jsp", null);
                // Marks the request as coming from the mobile app; no user is in the session, so
                // the username comes from the parameter.
                request.addHeader("User-Agent", "AtlassianMobileApp");
                request.setParameter("alpha_auth_username", "alice");
                request.setParameter("tfa-login-key", valid ? String.format("%06d", code) : "wrong");
                filterService.doBeforeMobileLoginFilter(request, response, new MockFilterChain());
                // Unlicensed, nothing is stored; licensed, the attribute holds whether the code
                // was valid.
                assertEquals(licensed ? valid : null, request.getSession().getAttribute("alpha-auth-mobile-login"));
            }
        }
    }

    @Test
    void mobileDispatchActsOnKeptDecision() throws Exception {
        // Licensed context kept so that its LoggerActionService can be queried.
        ApplicationContext licensed = context(() -> Optional.of(() -> true));
        filterService = licensed.getBean(FilterService.class);
        for (boolean decision : new boolean[]{true, false}) {
            MockHttpServletRequest request = request("POST", "/ctx/secure/a", "alice");
            request.addHeader("User-Agent", "AtlassianMobileApp");
            // Puts the decision in place as the mobile login filter would have stored it.
            request.getSession().setAttribute("alpha-auth-mobile-login", decision);
            filterService.doBeforeDispatchMobileLoginFilter(request, response, new MockFilterChain());
            // Acceptance keeps the session; rejection invalidates it.
            assertEquals(decision, request.getSession(false) != null);
            // Each iteration logs a different type once, so each count is 1.
            assertEquals(1, licensed.getBean(LoggerActionService.class)
                    .count("alice", decision ? LogActionType.PASS_2FA_SUCCESS : LogActionType.PASS_2FA_FAILED, 0));
            // The login filter then lets the request through in both cases.
            assertEquals("pass", login(request, false));
        }
    }

    @Test
    void xsrfFilterRejectsPostToRestWithoutToken() throws Exception {
        filterService.doXsrfFilter(request("POST", "/ctx/rest/authpluginresources/1.0/x", null), response,
                new MockFilterChain());
        // The request had no atl_token and no no-check header.
        assertEquals(403, response.getStatus());
    }
}
