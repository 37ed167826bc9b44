// Stand-in for the host API's PluginLicense: a plug-in licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

public interface PluginLicense {
    Option<LicenseError> getError();

    boolean isEvaluation();

    boolean isUnlimitedEdition();

    Option<Integer> getEdition();

    Option<DateTime> getExpiryDate();

    Organization getOrganization();

    Iterable<Contact> getContacts();

    String getRawLicense();
}
