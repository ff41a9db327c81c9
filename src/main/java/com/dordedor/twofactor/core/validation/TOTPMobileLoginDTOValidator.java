/*
 * Validates a mobile TOTP login by finding the named user's secret and checking the submitted code
 * against the current time. Every failure adds the same single error.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.dtolayer.dtos.TOTPMobileLoginDTO;
import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.services.TotpService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class TOTPMobileLoginDTOValidator implements Validator<TOTPMobileLoginDTO> {

    private final UserManager userManager;
    private final Auth2FAService auth2FAService;
    private final TotpService totpService;

    @Inject
    public TOTPMobileLoginDTOValidator(UserManager userManager, Auth2FAService auth2FAService, TotpService totpService) {
        this.userManager = userManager;
        this.auth2FAService = auth2FAService;
        this.totpService = totpService;
    }

    @Override
    public ValidationResult validate(TOTPMobileLoginDTO loginDTO) {
        ValidationResult result = new ValidationResult();
        UserProfile user = userManager.getUserProfile(loginDTO.getUsername());
        // An unknown user and a user without a secret both end with a null wrapper, and so fail
        // like a wrong code.
        Auth2FACacheWrapper auth2FA = user == null ? null : auth2FAService.getWrappedEntityByUserKey(user.getUserKey());
        // A null code never equals a generated one, so it fails too; TotpService allows one time
        // step either side of now.
        if (auth2FA == null || !totpService.isValidCode(auth2FA.getSecret(), loginDTO.getCode(), System.currentTimeMillis())) {
            result.addError("Invalid code");
        }
        return result;
    }
}
