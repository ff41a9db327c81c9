/*
 * Servlet filter that sends every request to FilterService.doLoginFilter, with the service
 * injected.
 */
package com.dordedor.twofactor.core.filters;

import com.dordedor.twofactor.core.services.servlets.FilterService;

import javax.inject.Inject;

public class LoginFilter extends FilterServiceFilter {

    @Inject
    public LoginFilter(FilterService filterService) {
        super(filterService::doLoginFilter);
    }
}
