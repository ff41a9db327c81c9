/*
 * Locks a user while the action log holds at least the allowed number of failed second-factor
 * attempts within the lockout period.
 */
package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.model.LogActionType;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class FailLogin2FAService {

    private final LoggerActionService loggerActionService;

    @Inject
    public FailLogin2FAService(LoggerActionService loggerActionService) {
        this.loggerActionService = loggerActionService;
    }

    public boolean isLocked(String username) {
        // Start of the window: with a period of P minutes only failures from the last P minutes
        // count, so a lock lifts as old failures age out.
        long since = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(Plugin2FACoreContext.DEFAULT_LOCKOUT_PERIOD);
        return loggerActionService.count(username, LogActionType.PASS_2FA_FAILED, since)
                >= Plugin2FACoreContext.DEFAULT_NUMBER_ATTEMPTS;
    }
}
