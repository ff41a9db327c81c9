/*
 * Logs a user out by invalidating the current session, if there is one.
 */
package com.dordedor.twofactor.core.services;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@Named
public class UserActionService {

    public void logout(HttpServletRequest req, HttpServletResponse res) {
        // getSession(false) avoids creating a session only to invalidate it; with no session
        // nothing happens.
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }
}
