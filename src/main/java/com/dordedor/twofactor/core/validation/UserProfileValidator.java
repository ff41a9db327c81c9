/*
 * Allows only administrators, adding one error for anyone else.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class UserProfileValidator implements Validator<UserProfile> {

    private final UserManager userManager;

    @Inject
    public UserProfileValidator(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public ValidationResult validate(UserProfile userProfile) {
        ValidationResult result = new ValidationResult();
        // A null profile fails without calling isAdmin.
        if (userProfile == null || !userManager.isAdmin(userProfile.getUserKey())) {
            result.addError("Only an administrator may do this");
        }
        return result;
    }
}
