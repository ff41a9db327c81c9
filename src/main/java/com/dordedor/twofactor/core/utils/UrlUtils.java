/*
 * String helpers for joining, normalizing and encoding request URLs.
 */
package com.dordedor.twofactor.core.utils;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import lombok.experimental.UtilityClass;

@UtilityClass
public class UrlUtils {

    public static String concatenateUrlParts(String first, String second) {
        if (first == null) {
            return second;
        }
        // Exactly one slash at the seam: "/ctx/" and "/a" give "/ctx/a".
        return first.replaceAll("/+$", "") + "/" + second.replaceAll("^/+", "");
    }

    public static String normalizeURL(String uri) {
        // Slash runs collapse, then dot segments resolve: "/ctx//a/../b" gives "/ctx/b"; a
        // character illegal in a URI, such as a space, makes URI.create throw
        // IllegalArgumentException.
        return URI.create(uri.replaceAll("/{2,}", "/")).normalize().toString();
    }

    /**
     * The request path without the base url, with its query, URL-encoded for a targetUrl parameter.
     */
    public static String getTargetURL(HttpServletRequest req, String baseUrl) {
        // The request URI must start with baseUrl: "/ctx/secure/a" with "/ctx" gives "/secure/a".
        String target = req.getRequestURI().substring(baseUrl.length());
        if (req.getQueryString() != null) {
            target += "?" + req.getQueryString();
        }
        // "/secure/a?a=1" becomes "%2Fsecure%2Fa%3Fa%3D1".
        return URLEncoder.encode(target, StandardCharsets.UTF_8);
    }
}
