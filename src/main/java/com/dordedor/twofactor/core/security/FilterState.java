/*
 * A plain enum of seven constants, without fields or methods.
 */
package com.dordedor.twofactor.core.security;

public enum FilterState {
    LOGGED_IN,
    PASS,
    FORCE,
    SKIM_FAILED,
    LOCKED,
    NOT_ALLOWED,
    NOT_LOGGED
}
