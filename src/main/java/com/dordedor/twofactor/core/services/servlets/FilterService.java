/*
 * Entry points of the 2FA servlet filters, one per filter class. Each shares the doFilter
 * signature, so a method reference can serve as a Filter.
 */
package com.dordedor.twofactor.core.services.servlets;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface FilterService {

    /**
     * The login check as the login filter calls it.
     */
    void doLoginFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException;

    /**
     * Adds a read-only flag; in the tests a user forced to set up 2FA passes when it is true.
     */
    void doLoginFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain,
                       boolean isReadOnlyMode) throws IOException, ServletException;

    /**
     * In the tests this removes the TOTP secret of the user in the "name" parameter only for an
     * administrator whose request passes the XSRF check.
     */
    void doDeleteUserFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException;

    /**
     * In the tests a licensed plugin stores in the session whether the submitted mobile code was
     * valid, and an unlicensed one stores nothing.
     */
    void doBeforeMobileLoginFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                                   FilterChain filterChain) throws IOException, ServletException;

    /**
     * In the tests this acts on that stored decision: acceptance keeps the session, rejection
     * invalidates it, and each is logged.
     */
    void doBeforeDispatchMobileLoginFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                                           FilterChain filterChain) throws IOException, ServletException;

    /**
     * In the tests a POST to the plugin's REST path without a token gets status 403.
     */
    void doXsrfFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException;
}
