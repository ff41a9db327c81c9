package com.dordedor.twofactor.core.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A servlet filter that hands every request to one entry point of the FilterService.
 */
abstract class FilterServiceFilter implements Filter {

    private final Filter entryPoint;

    FilterServiceFilter(Filter entryPoint) {
        this.entryPoint = entryPoint;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        entryPoint.doFilter(request, response, chain);
    }
}
