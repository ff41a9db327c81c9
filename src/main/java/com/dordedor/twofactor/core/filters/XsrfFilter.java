/*
 * Servlet filter that sends every request to FilterService.doXsrfFilter, with the service
 * injected.
 */
package com.dordedor.twofactor.core.filters;

import com.dordedor.twofactor.core.services.servlets.FilterService;

import javax.inject.Inject;

public class XsrfFilter extends FilterServiceFilter {

    @Inject
    public XsrfFilter(FilterService filterService) {
        super(filterService::doXsrfFilter);
    }
}
