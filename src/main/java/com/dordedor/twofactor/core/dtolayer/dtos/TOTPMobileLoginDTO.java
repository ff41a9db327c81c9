/*
 * Immutable pair of the code and username that a mobile TOTP login is validated from.
 */
package com.dordedor.twofactor.core.dtolayer.dtos;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TOTPMobileLoginDTO {
    String code;
    String username;
}
