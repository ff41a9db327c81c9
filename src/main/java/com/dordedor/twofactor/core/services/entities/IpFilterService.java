/*
 * Finds the client address of a request from its X-Forwarded-For header or its remote address.
 */
package com.dordedor.twofactor.core.services.entities;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

@Named
public class IpFilterService {

    public String getClientIpAddress(HttpServletRequest req) {
        String forwardedFor = req.getHeader("X-Forwarded-For");
        if (forwardedFor == null || forwardedFor.isEmpty()) {
            return req.getRemoteAddr();
        }
        return forwardedFor.split(",")[0].trim();
    }
}
