/*
 * Servlet filter that runs FilterService.doBeforeDispatchMobileLoginFilter on each request it
 * sees, with the service injected.
 */
package com.dordedor.twofactor.core.filters;

import com.dordedor.twofactor.core.services.servlets.FilterService;

import javax.inject.Inject;

public class MobileDispatchFilter extends FilterServiceFilter {

    @Inject
    public MobileDispatchFilter(FilterService filterService) {
        super(filterService::doBeforeDispatchMobileLoginFilter);
    }
}
