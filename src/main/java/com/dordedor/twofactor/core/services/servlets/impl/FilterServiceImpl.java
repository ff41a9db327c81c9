/*
 * Runs the servlet filter steps of a two-factor login plugin. Each public filter method casts the
 * request and response, decides whether to act, and usually passes the request on down the chain.
 * doLoginFilter skips resource requests, loads the remote user's cached 2FA record, and, when the
 * session is not yet logged in for it, hands over to filterUser, which gets a FilterState from
 * AuthFilterManager and then passes, redirects or stops the request. The two mobile filters share
 * the session attribute "alpha-auth-mobile-login": the earlier one stores the result of the code
 * check, and the dispatch filter reads it once a remote user exists, so they must run in that
 * order.
 */
package com.dordedor.twofactor.core.services.servlets.impl;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.dtolayer.dtos.TOTPMobileLoginDTO;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.URLInfo;
import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.security.AuthFilterManager;
import com.dordedor.twofactor.core.security.FilterState;
import com.dordedor.twofactor.core.services.AtlassianPlatformManager;
import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.ClusterService;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.Force2FAService;
import com.dordedor.twofactor.core.services.PluginInfoService;
import com.dordedor.twofactor.core.services.TotpService;
import com.dordedor.twofactor.core.services.UserActionService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.FailLogin2FAService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.dordedor.twofactor.core.services.servlets.FilterService;
import com.dordedor.twofactor.core.utils.CacheUtils;
import com.dordedor.twofactor.core.utils.UrlUtils;
import com.dordedor.twofactor.core.validation.HttpResourceUrlValidation;
import com.dordedor.twofactor.core.validation.User2faEnabledValidation;
import com.dordedor.twofactor.core.validation.XsrfTokenValidator;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.io.IOException;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Qualifier;

@Named
@SuppressWarnings("java:S1192")
public class FilterServiceImpl implements FilterService {

    /**
     * Path appended to baseUrl as the fixed redirect target for the SKIM_FAILED state.
     */
    public static final String SKIM_PAGE = "/plugins/servlet/authplugin/skim";
    /**
     * Marker looked for in the User-Agent header by a case-sensitive substring match to tell
     * mobile-app requests apart.
     */
    public static final String MOBILE = "AtlassianMobileApp";


    /**
     * Supplies the remote user, which is read again at several points within one request rather
     * than cached.
     */
    @ComponentImport
    protected final UserManager userManager;
    protected final AuthLoginService authLoginService;
    protected final ConfigurationService configurationService;
    protected final Auth2FAService auth2FAService;
    protected final LoggerActionService loggerActionService;
    protected final RememberMeService rememberMeService;
    protected final IpFilterService ipFilterService;
    protected final Force2FAService force2FAService;
    /**
     * Decides the FilterState for a request in filterUser and checks the IP list for mobile
     * logins.
     */
    protected AuthFilterManager authFilterManager;
    protected final FailLogin2FAService failLogin2FAService;
    /**
     * Checks the current remote user before doDeleteUserFilter may reset another user's TOTP.
     */
    protected Validator<UserProfile> userProfileValidator;
    protected final TotpService totpService;
    protected final PluginInfoService pluginInfoService;
    protected final User2faEnabledValidation user2faEnabledValidation;
    protected final Validator<TOTPMobileLoginDTO> totpMobileLoginDTOValidator;
    protected final UserActionService userActionService;
    protected final XsrfTokenValidator xsrfTokenValidator;

    @ComponentImport
    protected final PluginAccessor pluginAccessor;
    protected final ClusterService clusterService;
    protected final Plugin2FACoreContext pluginContext;
    protected final AtlassianPlatformManager platformManager;
    protected final HttpResourceUrlValidation resourceUrlValidation;

    /**
     * Relative base URL, read once in the constructor and put in front of every redirect target;
     * with a base of "/ctx", SKIM_FAILED redirects to "/ctx/plugins/servlet/authplugin/skim".
     */
    protected final String baseUrl;

    /**
     * Stores the injected collaborators and computes baseUrl here, so pluginContext must already
     * be usable at construction and the base URL stays fixed for the life of this instance.
     */
    @Inject
    public FilterServiceImpl(@Qualifier("userManager") UserManager userManager,
                             AuthLoginService authLoginService,
                             ConfigurationService configurationService,
                             Auth2FAService auth2FAService,
                             LoggerActionService loggerActionService,
                             RememberMeService rememberMeService,
                             IpFilterService ipFilterService,
                             Force2FAService force2FAService,
                             FailLogin2FAService failLogin2FAService,
                             Validator<UserProfile> userProfileValidator,
                             TotpService totpService,
                             PluginInfoService pluginInfoService,
                             User2faEnabledValidation user2faEnabledValidation,
                             Validator<TOTPMobileLoginDTO> totpMobileLoginDTOValidator,
                             UserActionService userActionService,
                             XsrfTokenValidator xsrfTokenValidator,
                             PluginAccessor pluginAccessor,
                             ClusterService clusterService,
                             Plugin2FACoreContext pluginContext,
                             AtlassianPlatformManager platformManager,
                             AuthFilterManager authFilterManager,
                             HttpResourceUrlValidation resourceUrlValidation) {
        this.userManager = userManager;
        this.authLoginService = authLoginService;
        this.configurationService = configurationService;
        this.auth2FAService = auth2FAService;
        this.loggerActionService = loggerActionService;
        this.rememberMeService = rememberMeService;
        this.ipFilterService = ipFilterService;
        this.force2FAService = force2FAService;
        this.failLogin2FAService = failLogin2FAService;
        this.userProfileValidator = userProfileValidator;
        this.totpService = totpService;
        this.pluginInfoService = pluginInfoService;
        this.user2faEnabledValidation = user2faEnabledValidation;
        this.totpMobileLoginDTOValidator = totpMobileLoginDTOValidator;
        this.userActionService = userActionService;
        this.xsrfTokenValidator = xsrfTokenValidator;
        this.pluginAccessor = pluginAccessor;
        this.authFilterManager = authFilterManager;
        this.clusterService = clusterService;
        this.pluginContext = pluginContext;
        this.platformManager = platformManager;
        this.resourceUrlValidation = resourceUrlValidation;
        this.baseUrl = this.pluginContext.getBaseUrl(UrlMode.RELATIVE);
    }

    /**
     * Runs with read-only mode off, so the FORCE state redirects unless the URI is a shared
     * resource or the force page itself.
     */
    @Override
    public void doLoginFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        doLoginFilter(servletRequest, servletResponse, filterChain, false);
    }

    @Override
    public void doLoginFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain,
                              boolean isReadOnlyMode) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        HttpServletResponse res = (HttpServletResponse) servletResponse;

        // Resource requests skip every 2FA check, including the user lookup.
        if (resourceUrlValidation.isResourceRequest(req)) {
            filterChain.doFilter(req, res);
            return;
        }

        // Anonymous requests have no remote user and go straight on to the chain.
        UserProfile remoteUser = userManager.getRemoteUser();
        if (Objects.nonNull(remoteUser)) {
            Auth2FACacheWrapper auth2FA = auth2FAService
                    .getWrappedEntityByUserKey(remoteUser.getUserKey());

            // filterUser runs only for sessions not yet logged in for this 2FA record; it always
            // returns true, so once it runs the chain call below is skipped and filterUser alone
            // decides whether the chain continues.
            if (!authLoginService.isLogged(req.getSession(), auth2FA)
                    && filterUser(filterChain, req, res, isReadOnlyMode, auth2FA, remoteUser)) {
                return;
            }
        }
        filterChain.doFilter(req, res);
    }

    /**
     * Resets the TOTP of the user named in the delete-username parameter only when the session is
     * permitted, the remote user passes validation, the XSRF check passes, the target exists and
     * is not the current user. The chain continues in every case, so a failed check skips the
     * reset without blocking the request.
     */
    @Override
    public void doDeleteUserFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        ValidationResult validationResult = userProfileValidator.validate(userManager.getRemoteUser());
        if (authLoginService.isPermitted(request.getSession()) && !validationResult.hasErrors()) {
            // The XSRF token is checked only after the permission and profile checks have passed.
            validationResult = xsrfTokenValidator.validate(request, response);
            if (!validationResult.hasErrors()) {
                String login = request.getParameter(pluginContext.getDeleteUsernameField());
                UserProfile userProfile = userManager.getUserProfile(login);
                // Comparing usernames keeps a user from resetting their own TOTP through this
                // path.
                if (Objects.nonNull(userProfile) && Objects.nonNull(userManager.getRemoteUser())
                    && !userProfile.getUsername().equals(userManager.getRemoteUser().getUsername())) {
                    totpService.reset(userProfile, request);
                }
            }
        }
        filterChain.doFilter(request, response);
    }

    /**
     * For mobile-app requests from users with 2FA, stores TRUE when the user is on the IP list or
     * the submitted code validates. Because of the ||, an IP-list match skips code validation.
     * When validation fails, validateMobileLogin stores FALSE itself. For other requests the
     * attribute is left alone, and the chain always continues.
     */
    @Override
    public void doBeforeMobileLoginFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                                          FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String instanceUsername = request.getParameter("alpha_auth_username");
        if (isMobileLogin(request) && authLoginService.isUserHave2fa(instanceUsername)) {
            String instanceCode = request.getParameter("tfa-login-key");
            if (authFilterManager.isUserInIPList(request, instanceUsername, configurationService) ||
                    validateMobileLogin(request, instanceUsername, instanceCode)) {
                setMobileAuthLoginResult(request, Boolean.TRUE);
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Acts only for mobile requests that now have a remote user with 2FA. A null attribute means
     * no result was stored, so nothing happens. FALSE logs the user out and records
     * PASS_2FA_FAILED, leaving the attribute in place. TRUE marks the session 2FA-logged, records
     * PASS_2FA_SUCCESS and removes the attribute so later requests skip this branch. The chain
     * continues in every case, even after a logout.
     */
    @Override
    public void doBeforeDispatchMobileLoginFilter(ServletRequest servletRequest,
                                                  ServletResponse servletResponse,
                                                  FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        UserProfile remoteUser = userManager.getRemoteUser();
        if (isMobileLogin(request) && Objects.nonNull(remoteUser)) {

            // now user is logged in, let's check the session variable to know Atlassians's
            // decision
            // whether the login was successful or not!
            if (authLoginService.isUserHave2fa()) {
                @SuppressWarnings("java:S5679")
                Object attribute = request.getSession().getAttribute("alpha-auth-mobile-login");
                if (Objects.nonNull(attribute)) {
                    // The cast unboxes the Boolean stored by setMobileAuthLoginResult; any other
                    // attribute type would throw ClassCastException.
                    if (!((boolean) attribute)) {
                        userActionService.logout(request, response);
                        loggerActionService.add(remoteUser.getUsername(), LogActionType.PASS_2FA_FAILED,
                                ipFilterService.getClientIpAddress(request));
                    } else {
                        authLoginService.login2fa(request.getSession());
                        loggerActionService.add(remoteUser.getUsername(), LogActionType.PASS_2FA_SUCCESS,
                                ipFilterService.getClientIpAddress(request));
                        request.getSession().removeAttribute("alpha-auth-mobile-login");
                    }
                }
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void doXsrfFilter(
            ServletRequest servletRequest,
            ServletResponse servletResponse,
            FilterChain filterChain
    ) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Matches by substring on the normalized URI, and only for the exact method string "POST",
        // so other methods on this REST path are not checked here.
        if (UrlUtils.normalizeURL(request.getRequestURI()).contains("/rest/authpluginresources/1.0/")
            && request.getMethod().equals("POST")) {
            ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
            if (validationResult.hasErrors()) {
                // A failed check ends the request with 403 and does not call the chain.
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "XSRF check failed");
                return;
            }

        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * The header must contain the marker and the plugin must be licensed, so with no licence both
     * mobile filters do nothing.
     */
    private boolean isMobileLogin(HttpServletRequest request) {
        return Objects.nonNull(request.getHeader("User-Agent"))
                && request.getHeader("User-Agent").contains(MOBILE)
                && pluginInfoService.isPluginLicensed();
    }

    /**
     * Returns true only when both username and code are present, the user has active 2FA, and the
     * DTO validator accepts the code. Each failure stores FALSE before returning false. Success
     * stores nothing, leaving the caller to store TRUE.
     */
    private boolean validateMobileLogin(HttpServletRequest request, String instanceUsername, String instanceCode) {
        if (!Objects.isNull(instanceUsername) && !Objects.isNull(instanceCode)) {
            // here we are checking user has an active 2fa or no
            ValidationResult validationResult = user2faEnabledValidation.validate(instanceUsername);
            if (validationResult.hasErrors()) {
                setMobileAuthLoginResult(request, Boolean.FALSE);
                return false;
            }

            validationResult = totpMobileLoginDTOValidator
                    .validate(TOTPMobileLoginDTO
                            .builder()
                            .code(instanceCode)
                            .username(instanceUsername)
                            .build());
            if (validationResult.hasErrors()) {
                setMobileAuthLoginResult(request, Boolean.FALSE);
                return false;
            }

            return true;
        } else {
            setMobileAuthLoginResult(request, Boolean.FALSE);
            return false;
        }
    }

    /**
     * getSession() with no argument creates a session if none exists. The value is autoboxed to
     * Boolean, which the dispatch filter later unboxes.
     */
    private void setMobileAuthLoginResult(HttpServletRequest request, boolean value) {
        request.getSession().setAttribute("alpha-auth-mobile-login", value);
    }

    /**
     * Returns true on every branch, so each case must either call the chain itself or write the
     * response. Example for FORCE: if forcePage is "/ctx/p", a request for "/ctx/a" is redirected
     * to "/ctx/p?targetUrl=..." while a request for "/ctx/p" is passed on, which stops a redirect
     * loop.
     */
    protected boolean filterUser(
        FilterChain filterChain,
        HttpServletRequest req,
        HttpServletResponse res,
        boolean isReadOnlyMode,
        Auth2FACacheWrapper auth2FA,
        UserProfile remoteUser
    ) throws IOException, ServletException {
        String requestUri = req.getRequestURI();
        // The manager receives every service it needs together with the raw request URI, and its
        // result alone picks the branch below.
        FilterState authResult = authFilterManager.getAuthResult(
            auth2FAService,
            authLoginService,
            loggerActionService,
            rememberMeService,
            ipFilterService,
            req,
            force2FAService,
            configurationService,
            failLogin2FAService,
            pluginAccessor,
            auth2FA,
            remoteUser,
            clusterService,
            requestUri
        );

        switch (authResult) {
            // LOGGED_IN falls through to PASS, and both continue the chain unchanged.
            case LOGGED_IN:
            case PASS: {
                filterChain.doFilter(req, res);
                break;
            }
            case FORCE: {
                // Read-only mode and shared resources get through even when 2FA setup is forced.
                if (isReadOnlyMode || platformManager.isSharedResource(requestUri)) {
                    filterChain.doFilter(req, res);
                } else {
                    String forcePage = baseUrl + platformManager.getForcePage(requestUri);
                    // Comparing with the full force page, base URL included, keeps the force page
                    // reachable instead of redirecting it to itself.
                    if (!requestUri.equals(forcePage)) {
                        CacheUtils.setNoCache(res);
                        res.sendRedirect(forcePage + "?targetUrl=" + UrlUtils.getTargetURL(req, baseUrl));
                    } else {
                        filterChain.doFilter(req, res);
                    }
                }
                break;
            }

            // Redirects unconditionally, with no check against the current URI and no no-cache
            // call.
            case SKIM_FAILED: {
                res.sendRedirect(baseUrl + SKIM_PAGE);
                break;
            }

            case LOCKED: {
                String lockedPage = baseUrl + URLInfo.TFA_USER_LOCKED_PAGE;
                // Same loop guard as FORCE: only the locked page itself is let through.
                if (!requestUri.equals(lockedPage)) {
                    CacheUtils.setNoCache(res);
                    res.sendRedirect(lockedPage);
                } else {
                    filterChain.doFilter(req, res);
                }
                break;
            }

            // Because filterUser still returns true, doLoginFilter does not continue the chain
            // either.
            case NOT_ALLOWED: {
                // the request is neither passed on nor redirected
                break;
            }

            // Handles every other FilterState. It redirects to the 2FA login page with the target
            // URL only while a remote user is still present; otherwise nothing is sent and the
            // chain is not called.
            default: {
                if (Objects.nonNull(userManager.getRemoteUser())) {
                    CacheUtils.setNoCache(res);
                    res.sendRedirect(
                        baseUrl + URLInfo.TFA_LOGIN_PAGE + "?targetUrl=" + UrlUtils.getTargetURL(req, baseUrl));
                }
                break;
            }
        }

        // A constant true tells doLoginFilter that filterUser has already handled the request.
        return true;
    }
}
