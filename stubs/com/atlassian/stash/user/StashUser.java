// Stand-in for the host API's StashUser: a user account.
package com.atlassian.stash.user;

public interface StashUser {
    Integer getId();

    String getName();

    String getSlug();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();

    UserType getType();

    <T> T accept(StashUserVisitor<T> visitor);
}
