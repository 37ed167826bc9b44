// Stand-in for the host API's StashUserVisitor: a visitor of user kinds.
package com.atlassian.stash.user;

public interface StashUserVisitor<T> {
    T visit(ServiceUser user);
}
