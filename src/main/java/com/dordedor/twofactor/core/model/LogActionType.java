/*
 * Kinds of action-log entries: a passed or a failed second factor.
 */
package com.dordedor.twofactor.core.model;

public enum LogActionType {
    PASS_2FA_SUCCESS,
    PASS_2FA_FAILED
}
