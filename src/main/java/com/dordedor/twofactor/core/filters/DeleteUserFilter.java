/*
 * Servlet filter whose every request goes to FilterService.doDeleteUserFilter, with the service
 * injected.
 */
package com.dordedor.twofactor.core.filters;

import com.dordedor.twofactor.core.services.servlets.FilterService;

import javax.inject.Inject;

public class DeleteUserFilter extends FilterServiceFilter {

    @Inject
    public DeleteUserFilter(FilterService filterService) {
        super(filterService::doDeleteUserFilter);
    }
}
