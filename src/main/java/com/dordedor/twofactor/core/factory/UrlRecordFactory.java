/*
 * Builds UrlRecord values from a base url and an item. A relative item is joined to the base with
 * one slash at the seam. An absolute item, or any item when no base is given, is only trimmed.
 */
package com.dordedor.twofactor.core.factory;

import com.dordedor.twofactor.core.dtolayer.dtos.wrapper.UrlRecord;
import com.dordedor.twofactor.core.utils.UrlUtils;

import java.util.Arrays;

import lombok.experimental.UtilityClass;

@UtilityClass
public class UrlRecordFactory {

    public static UrlRecord createUrlRecord(String baseUrl, String path) {
        // Slash handling is left to concatenateUrlParts, so "/ctx" and "secure/a" give
        // "/ctx/secure/a".
        return new UrlRecord(UrlUtils.concatenateUrlParts(baseUrl, path));
    }

    /**
     * Keeps an absolute item, or any item when there is no base url, as it is.
     */
    public static UrlRecord autoResolveAndCreateUrlRecord(String baseUrl, String item) {
        // The trim comes first so the "://" test and the join both see the item without
        // surrounding spaces.
        String url = item.trim();
        return baseUrl == null || url.contains("://") ? new UrlRecord(url) : createUrlRecord(baseUrl, url);
    }

    public static UrlRecord[] autoResolveAndCreateUrlRecords(String baseUrl, String... items) {
        // Keeps the order of the items; no items gives an empty array.
        return Arrays.stream(items)
                .map(item -> autoResolveAndCreateUrlRecord(baseUrl, item))
                .toArray(UrlRecord[]::new);
    }
}
