/*
 * Checks TOTP codes against a user's Base32 secret and removes secrets on reset. isValidCode turns
 * the time into a step counter and tries three adjacent counters. generateCode computes the HMAC
 * and truncates it to digits.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.atlassian.sal.api.user.UserProfile;

import java.nio.ByteBuffer;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * TOTP codes as RFC 6238 gives them: HMAC-SHA1, six digits.
 */
@Named
public class TotpService {

    private final Auth2FAService auth2FAService;
    private final Plugin2FACoreContext pluginContext;

    @Inject
    public TotpService(Auth2FAService auth2FAService, Plugin2FACoreContext pluginContext) {
        this.auth2FAService = auth2FAService;
        this.pluginContext = pluginContext;
    }

    public void reset(UserProfile userProfile, HttpServletRequest request) {
        // Only deletes the stored secret, after which the user counts as having no 2FA.
        auth2FAService.removeByUserKey(userProfile.getUserKey());
    }

    public boolean isValidCode(String secret, String code, long epochMillis) {
        byte[] key = new Base32().decode(secret);
        // Integer division to a step counter: 95000 ms with a 30-second step gives step 3.
        long timeStep = epochMillis / 1000 / pluginContext.getDefaultTimeStep();
        // Also trying the step before and after tolerates up to one step of clock difference
        // either way; string equality means leading zeros must be sent.
        for (long counter = timeStep - 1; counter <= timeStep + 1; counter++) {
            if (generateCode(key, counter).equals(code)) {
                return true;
            }
        }
        return false;
    }

    private static String generateCode(byte[] key, long counter) {
        byte[] hash = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, key).hmac(ByteBuffer.allocate(8).putLong(counter).array());
        // The low four bits of the last byte pick an offset of 0 to 15, and the four bytes read
        // there, with the top bit cleared, give a non-negative 31-bit number.
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
        // Keeps the last six decimal digits, zero-padded: 1234567 gives "234567", 42 gives
        // "000042".
        return String.format("%06d", binary % 1_000_000);
    }
}
