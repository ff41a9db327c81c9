/*
 * Generic check of one value that reports problems in a ValidationResult.
 */
package com.dordedor.twofactor.core.validation.core;

public interface Validator<T> {

    ValidationResult validate(T value);
}
