/*
 * Sets response headers so that browsers and proxies neither store nor reuse the response,
 * covering HTTP/1.1, HTTP/1.0 and the Expires date.
 */
package com.dordedor.twofactor.core.utils;

import javax.servlet.http.HttpServletResponse;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CacheUtils {

    public static void setNoCache(HttpServletResponse res) {
        res.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        res.setHeader("Pragma", "no-cache");
        // Date 0 is the epoch, already past, so the response counts as expired at once.
        res.setDateHeader("Expires", 0);
    }
}
