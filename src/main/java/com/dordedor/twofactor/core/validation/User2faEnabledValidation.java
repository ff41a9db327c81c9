/*
 * Requires the named user to have a stored TOTP secret; an unknown username fails as well.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class User2faEnabledValidation implements Validator<String> {

    private final AuthLoginService authLoginService;

    @Inject
    public User2faEnabledValidation(AuthLoginService authLoginService) {
        this.authLoginService = authLoginService;
    }

    @Override
    public ValidationResult validate(String username) {
        ValidationResult result = new ValidationResult();
        // AuthLoginService.isUserHave2fa returns false for an unknown user, which adds the same
        // error.
        if (!authLoginService.isUserHave2fa(username)) {
            result.addError("2FA is not enabled for the user");
        }
        return result;
    }
}
