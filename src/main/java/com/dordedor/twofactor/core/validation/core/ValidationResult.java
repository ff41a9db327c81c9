/*
 * Gathers error messages; the result has errors once any message has been added.
 */
package com.dordedor.twofactor.core.validation.core;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {

    private final List<String> errors = new ArrayList<>();

    /**
     * Returns itself so that several errors can be added in a chain.
     */
    public ValidationResult addError(String message) {
        errors.add(message);
        return this;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
