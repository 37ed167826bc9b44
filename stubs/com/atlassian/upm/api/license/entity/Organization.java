// Stand-in for the host API's Organization: the organisation a plug-in licence is issued to.
package com.atlassian.upm.api.license.entity;

public interface Organization {
    String getName();
}
