// Stand-in for the host API's LicenseType: the kind of the host's own licence.
package com.atlassian.extras.api;

public enum LicenseType {
    COMMERCIAL, ACADEMIC, EVALUATION, TESTING
}
