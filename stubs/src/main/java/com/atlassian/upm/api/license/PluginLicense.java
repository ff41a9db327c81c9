// Stand-in for the host's API.
package com.atlassian.upm.api.license;

public interface PluginLicense {

    boolean isValid();
}
