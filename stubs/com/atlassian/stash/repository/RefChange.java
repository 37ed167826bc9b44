// Stand-in for the host API's RefChange: one ref changed by a push.
package com.atlassian.stash.repository;

public interface RefChange {
    String getRefId();

    String getFromHash();

    String getToHash();

    RefChangeType getType();
}
