/*
 * Checks fixed cases: a TOTP code passes one 30-second step either side of its own, and URL parts
 * join, resolve against a context path and normalize.
 */
package com.dordedor.twofactor.core;

import com.dordedor.twofactor.core.factory.UrlRecordFactory;
import com.dordedor.twofactor.core.services.TotpService;
import com.dordedor.twofactor.core.utils.UrlUtils;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RulesTest {

    @Test
    void totpAcceptsOneStepEitherSide() {
        TotpService totpService = FilterServiceTest.context(Optional::empty).getBean(TotpService.class);
        // RFC 6238: the secret "12345678901234567890" gives 287082 at 59 seconds (step 1)
        String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        assertTrue(totpService.isValidCode(secret, "287082", 59_000));
        // The code belongs to step 1 (30 000 to 59 999 ms); 0 ms is step 0 and 89 999 ms is step
        // 2, both one step off and accepted, while 90 000 ms is step 3 and is rejected.
        assertTrue(totpService.isValidCode(secret, "287082", 0));
        assertTrue(totpService.isValidCode(secret, "287082", 89_999));
        assertFalse(totpService.isValidCode(secret, "287082", 90_000));
        // The RFC 6238 vector at 1111111109 s is 07081804, and six digits keep 081804.
        assertTrue(totpService.isValidCode(secret, "081804", 1_111_111_109_000L));
    }

    @Test
    void urlsJoinAndNormalize() {
        assertEquals("/ctx/a", UrlUtils.concatenateUrlParts("/ctx/", "/a"));
        assertEquals("/ctx/a", UrlUtils.concatenateUrlParts("/ctx", "a"));
        assertEquals("/a", UrlUtils.concatenateUrlParts("", "/a"));
        assertEquals("/a", UrlUtils.concatenateUrlParts("", "a"));
        // The value is trimmed, and an absolute URL does not take the context path.
        assertEquals("https://host/a", UrlRecordFactory.autoResolveAndCreateUrlRecord("/ctx", " https://host/a").getUrl());
        assertEquals("/a", UrlRecordFactory.autoResolveAndCreateUrlRecord(null, " /a ").getUrl());
        // Doubled slashes collapse, the dot is dropped and b/.. cancels out, leaving /ctx/a/c.
        assertEquals("/ctx/a/c", UrlUtils.normalizeURL("/ctx//a/./b/../c"));
    }
}
