// Stand-in for the host's API.
package com.atlassian.upm.api.license;

import java.util.Optional;

public interface PluginLicenseManager {

    Optional<PluginLicense> getLicense();
}
