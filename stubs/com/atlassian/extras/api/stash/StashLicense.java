// Stand-in for the host API's StashLicense: the host's own licence.
package com.atlassian.extras.api.stash;

import com.atlassian.extras.api.LicenseType;

import java.util.Date;

public interface StashLicense {
    LicenseType getLicenseType();

    boolean isUnlimitedNumberOfUsers();

    int getMaximumNumberOfUsers();

    Date getExpiryDate();
}
