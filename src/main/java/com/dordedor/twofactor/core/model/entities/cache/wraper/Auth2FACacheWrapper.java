/*
 * Immutable pairing of a user key with that user's stored TOTP secret.
 */
package com.dordedor.twofactor.core.model.entities.cache.wraper;

import com.atlassian.sal.api.user.UserKey;

import lombok.Value;

@Value
public class Auth2FACacheWrapper {
    UserKey userKey;
    String secret;
}
