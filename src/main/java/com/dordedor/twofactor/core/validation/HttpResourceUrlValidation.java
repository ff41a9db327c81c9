/*
 * Recognises requests for web resources by their normalized URI.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.utils.UrlUtils;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

@Named
public class HttpResourceUrlValidation {

    private final Plugin2FACoreContext pluginContext;

    @Inject
    public HttpResourceUrlValidation(Plugin2FACoreContext pluginContext) {
        this.pluginContext = pluginContext;
    }

    public boolean isResourceRequest(HttpServletRequest req) {
        String uri = UrlUtils.normalizeURL(req.getRequestURI());
        // The WRM path must be a prefix, but the default resource path may appear anywhere in the
        // URI.
        return uri.startsWith(pluginContext.getWrmResources()) || uri.contains(pluginContext.getDefaultResourcePath());
    }
}
