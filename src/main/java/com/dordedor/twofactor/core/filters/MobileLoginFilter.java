/*
 * Servlet filter whose every request goes to FilterService.doBeforeMobileLoginFilter, with the
 * service injected.
 */
package com.dordedor.twofactor.core.filters;

import com.dordedor.twofactor.core.services.servlets.FilterService;

import javax.inject.Inject;

public class MobileLoginFilter extends FilterServiceFilter {

    @Inject
    public MobileLoginFilter(FilterService filterService) {
        super(filterService::doBeforeMobileLoginFilter);
    }
}
