/*
 * Checks a request's atl_token parameter against the atlassian.xsrf.token cookie, unless the
 * X-Atlassian-Token header is no-check.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.validation.core.ValidationResult;

import java.util.Arrays;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named
public class XsrfTokenValidator {

    public ValidationResult validate(HttpServletRequest request, HttpServletResponse response) {
        ValidationResult result = new ValidationResult();
        String token = request.getParameter("atl_token");
        // Needs a parameter, at least one cookie and an exact match with the cookie's value.
        boolean tokenMatches = token != null && request.getCookies() != null && Arrays.stream(request.getCookies())
                .anyMatch(cookie -> cookie.getName().equals("atlassian.xsrf.token") && cookie.getValue().equals(token));
        // The no-check header exempts the request even without a token, as the delete-user test
        // relies on.
        if (!"no-check".equals(request.getHeader("X-Atlassian-Token")) && !tokenMatches) {
            result.addError("XSRF check failed");
        }
        return result;
    }
}
