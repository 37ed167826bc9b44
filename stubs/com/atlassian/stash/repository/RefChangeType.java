// Stand-in for the host API's RefChangeType: how a push changed a ref.
package com.atlassian.stash.repository;

public enum RefChangeType {
    ADD, DELETE, UPDATE
}
