// Stand-in for the host API's ServiceUser: an account for a service rather than a person.
package com.atlassian.stash.user;

public interface ServiceUser extends StashUser {
}
