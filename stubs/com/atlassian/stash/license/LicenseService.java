// Stand-in for the host API's LicenseService: the host's own licence.
package com.atlassian.stash.license;

import com.atlassian.extras.api.stash.StashLicense;

public interface LicenseService {
    StashLicense get();
}
