// Stand-in for the host's API.
package com.atlassian.sal.api;

public enum UrlMode {
    RELATIVE
}
