// Stand-in for the host API's Contact: a contact named in a plug-in licence.
package com.atlassian.upm.api.license.entity;

public interface Contact {
    String getName();

    String getEmail();
}
