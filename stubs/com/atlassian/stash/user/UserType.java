// Stand-in for the host API's UserType: the kind of a user account.
package com.atlassian.stash.user;

public enum UserType {
    NORMAL, SERVICE
}
