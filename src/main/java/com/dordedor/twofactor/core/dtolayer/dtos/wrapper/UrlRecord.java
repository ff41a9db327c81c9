/*
 * Immutable holder of one URL string, compared by value.
 */
package com.dordedor.twofactor.core.dtolayer.dtos.wrapper;

import lombok.Value;

@Value
public class UrlRecord {
    String url;
}
